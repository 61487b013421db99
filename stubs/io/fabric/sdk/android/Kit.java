// Stand-in for the Fabric kit type (Fabric/Crashlytics is not served here): what Fabric.with takes.
package io.fabric.sdk.android;

/**
 * No members here, unlike Fabric's Kit, which declares abstract identifier and version methods.
 */
public abstract class Kit {
}
