/*
 * Snapshots the visible flags of the player model's twelve head, body and limb parts and their
 * overlay layers at construction. close restores them, so callers can change visibility inside a
 * try-with-resources block.
 */
package com.example.examplemod;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

public final class LocalModelVisibility implements AutoCloseable {
    private final ModelPart[] parts;
    private final boolean[] visible;

    public LocalModelVisibility(final PlayerModel<?> model) {
        parts = new ModelPart[] {model.head, model.hat, model.body, model.jacket,
                model.leftArm, model.rightArm, model.leftSleeve, model.rightSleeve,
                model.leftLeg, model.rightLeg, model.leftPants, model.rightPants};
        visible = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++) visible[i] = parts[i].visible;
    }

    @Override public void close() {
        for (int i = 0; i < parts.length; i++) parts[i].visible = visible[i];
    }
}
