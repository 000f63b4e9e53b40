// Stand-in for Fabric: a kit handed to Fabric.with (kits do nothing here).
package io.fabric.sdk.android;

public abstract class Kit {
}
