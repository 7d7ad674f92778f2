/*
 * Finishes account creation after the server accepts the signup request built by
 * OnboardingRepository.createAccount. On success it saves the returned profile and chains the
 * attribution upload. Success and the avatar upload follow only once that upload has answered,
 * whether or not it worked. Errors go straight to the result with code 2.
 */
package com.evlarix.veri.onboarding.data;

import androidx.lifecycle.x;

import com.evlarix.veri.api.Callback;
import com.evlarix.veri.api.response.UserProfile;
import com.evlarix.veri.result.Resource;

import java.io.File;

class SignupCallback extends Callback<UserProfile>{
    final x<Resource<UserProfile>> result;
    final OnboardingRepository repository;

    SignupCallback(OnboardingRepository repository, x<Resource<UserProfile>> result){
        this.repository = repository;
        this.result = result;
    }

    @Override
    public void onSuccess(UserProfile value, Object... extra) {
        // onSuccess expects the avatar path as the first extra argument; it is passed to
        // saveProfile with the profile.
        String avatarPath = (String)extra[0];
        repository.app.getUserRepo().saveProfile(value, avatarPath, true);

        // upload attribution data (if it exists) before reporting success
        result.a(repository.uploadAttributionForExistingAccount(), rsrc -> {
            // Any non-null answer counts, error included, since a missing attribution reports code
            // 2 and the signup itself has already succeeded.
            if(rsrc != null){
                result.b(new Resource<>(1, value, null));
                // Uses the path kept in the repository, which submitSignup only reaches after
                // refreshSignupEnabled saw a non-null avatar path.
                File src = new File(repository.avatarPath);
                repository.app.getStorageProvider().saveAvatar(repository.app.getSessionRepo(), src, value.id);
            }
        });
    }

    @Override
    public void onError(String message) {
        result.b(new Resource(2, null, message));
    }
}
