// Stand-in for Sable's dev.ryanhcode.sable.Sable: the mod's entry point holding its helper.
package dev.ryanhcode.sable;

public class Sable {
    public static final SableHelper HELPER = new SableHelper();
}
