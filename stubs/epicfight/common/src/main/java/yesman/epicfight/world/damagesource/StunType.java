// Stand-in for Epic Fight's yesman.epicfight.world.damagesource.StunType: how hard a hit staggers its target.
package yesman.epicfight.world.damagesource;

public enum StunType {
    /**
     * Fewer types than Epic Fight's.
     */
    SHORT, LONG, KNOCKDOWN, NONE
}
