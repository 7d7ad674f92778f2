/*
 * An empty class with no fields or methods.
 */
package com.evlarix.veri.assetviewer;

class EmptyHolder {
}
