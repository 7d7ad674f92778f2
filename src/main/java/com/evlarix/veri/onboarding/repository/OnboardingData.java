package com.evlarix.veri.onboarding.repository;

/**
 * The onboarding draft that OnboardingRepository saves and restores through the user repo.
 */
public class OnboardingData {
    public String avatarPath;
    public String clientId;
    public String name;
    public String campaign;
    public String phoneNumber;
    public boolean newUser;
    public int dialCode;
    public String countryIso;
    public long startTime;

    public OnboardingData() {
    }
}
