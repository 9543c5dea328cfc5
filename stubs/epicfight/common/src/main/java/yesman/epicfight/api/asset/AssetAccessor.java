// Stand-in for Epic Fight's yesman.epicfight.api.asset.AssetAccessor: a handle that resolves to an asset (here, an animation).
package yesman.epicfight.api.asset;

@FunctionalInterface
public interface AssetAccessor<T> {
    T get();
}
