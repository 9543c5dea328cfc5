// Stand-in for Epic Fight's yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch: Epic Fight's state for one living entity.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.ServerAnimator;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.EntityState;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.damagesource.EpicFightDamageSource;
import yesman.epicfight.world.damagesource.StunType;

public class LivingEntityPatch {
    /** What the entity does, updated each tick from its movement (never null). */
    public LivingMotion currentLivingMotion = LivingMotions.IDLE;
    /** The upper-body layer's motion (never null; NONE when there is none). */
    public LivingMotion currentCompositeMotion = LivingMotions.NONE;
    protected final LivingEntity original;
    /**
     * Every entity gets the biped armature; Epic Fight picks one per entity type.
     */
    private final Armature armature = Armature.biped();
    private final Animator animator;
    protected float yRot, yRotO;
    protected boolean renderOverride;
    private double lastX, lastZ;

    public LivingEntityPatch(LivingEntity original) {
        this.original = original;
        animator = original.level() != null && original.level().isClientSide() ? new ClientAnimator(this) : new ServerAnimator(this);
        yRot = yRotO = original.yBodyRot;
        renderOverride = !(original instanceof Player);
        lastX = original.getX();
        lastZ = original.getZ();
    }

    /** One tick, after the entity's own: model yaw, living motion from the movement since last tick, then the animator. */
    public void tick() {
        yRotO = yRot;
        yRot = modelYRot();
        double dx = original.getX() - lastX, dz = original.getZ() - lastZ;
        lastX = original.getX();
        lastZ = original.getZ();
        boolean moving = dx * dx + dz * dz > 1.0E-4;
        currentLivingMotion = original.isCrouching() ? (moving ? LivingMotions.SNEAK : LivingMotions.KNEEL)
                : !moving ? LivingMotions.IDLE : original.isSprinting() ? LivingMotions.RUN : LivingMotions.WALK;
        animator.tick();
    }

    /** The yaw the model faces this tick: the body's. */
    protected float modelYRot() { return original.yBodyRot; }

    public LivingEntity getOriginal() { return original; }
    public Armature getArmature() { return armature; }
    /** A ClientAnimator on the client, a ServerAnimator on the server. */
    public Animator getAnimator() { return animator; }
    public float getYRot() { return yRot; }
    public float getYRotO() { return yRotO; }
    public float getModelYRot(float partialTick) { return Mth.rotLerp(partialTick, yRotO, yRot); }
    /** Whether Epic Fight draws this entity even outside battle mode (every non-player). */
    public boolean overrideRender() { return renderOverride; }
    /** The entity grappling this one: nothing grapples in the stand-in. */
    public Object getGrapplingTarget() { return null; }
    /**
     * Always 0 here; Epic Fight reads the entity's stun armor attribute.
     */
    public float getStunArmor() { return 0F; }

    /** The state the animation playing now imposes (DEFAULT once it ended). */
    public EntityState getEntityState() {
        AnimationPlayer player = animator.getPlayerFor(null);
        return player.isEnd() ? EntityState.DEFAULT : player.getAnimation().get().getState(player.getElapsedTime());
    }

    /** The reaction to a stun of the type: one accessor per type, null for NONE. */
    public AssetAccessor<? extends DynamicAnimation> getHitAnimation(StunType stunType) {
        return switch (stunType) {
            case SHORT -> AnimationManager.byId("epicfight:hit_short");
            case LONG -> AnimationManager.byId("epicfight:hit_long");
            case KNOCKDOWN -> AnimationManager.byId("epicfight:knockdown");
            case NONE -> null;
        };
    }

    /** Stuns the entity for the time (s): plays the type's reaction; false when the type has none. */
    public boolean applyStun(StunType stunType, float stunTime) {
        AssetAccessor<? extends DynamicAnimation> reaction = getHitAnimation(stunType);
        if (reaction == null) return false;
        this.playAnimationSynchronized(reaction, stunTime);
        return true;
    }

    /** Plays the animation here and (in Epic Fight) on the tracking clients; the stand-in's reactions last their clip. */
    public void playAnimationSynchronized(AssetAccessor<? extends DynamicAnimation> animation, float stunTime) {
        animator.playAnimation(animation, 0F);
    }

    /** Epic Fight's part of taking damage (reached from the damage pre-hook): an Epic Fight source stuns for half its impact in seconds. */
    public void onHurt(DamageSource source) {
        if (source instanceof EpicFightDamageSource epicFight) applyStun(epicFight.getStunType(), epicFight.calculateImpact() * 0.5F);
    }

    /** Called on the patch while a pose is sampled for it; nothing for plain entities. */
    public void poseTick(DynamicAnimation animation, Pose pose, float elapsedTime, float partialTick) {}
}
