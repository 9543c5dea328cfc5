// Stand-in for Epic Fight's yesman.epicfight.client.mesh.HumanoidMesh: the humanoid's skinned mesh of boxes (head, hat, torso, arms, legs).
package yesman.epicfight.client.mesh;

import java.util.List;
import yesman.epicfight.api.client.model.MeshPart;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;

public class HumanoidMesh extends SkinnedMesh {
    public final MeshPart torso, leftArm, rightArm, leftLeg, rightLeg;
    private final MeshPart head;

    /** Boxes in bind space (model units, Y up, facing -Z, left side +X) weighted to the armature's joints. */
    public HumanoidMesh(Armature armature) {
        int head = id(armature, "Head");
        this.head = part("head");
        MeshPart hat = part("hat");
        box(this.head, head, head, -.25F, 1.5F, -.25F, .25F, 2F, .25F);
        box(hat, head, head, -.28F, 1.47F, -.28F, .28F, 2.03F, .28F);
        box(torso = part("torso"), id(armature, "Chest"), id(armature, "Torso"), -.25F, .75F, -.125F, .25F, 1.5F, .125F);
        leftArm = part("leftArm");
        rightArm = part("rightArm");
        for (String side : new String[] {"L", "R"}) {
            MeshPart arm = side.equals("L") ? leftArm : rightArm;
            float x0 = side.equals("L") ? .25F : -.5F;
            box(arm, id(armature, "Shoulder_" + side), id(armature, "Arm_" + side), x0, 1.125F, -.125F, x0 + .25F, 1.5F, .125F);
            box(arm, id(armature, "Arm_" + side), id(armature, "Hand_" + side), x0, .75F, -.125F, x0 + .25F, 1.125F, .125F);
        }
        box(leftLeg = part("leftLeg"), id(armature, "Thigh_L"), id(armature, "Leg_L"), 0F, 0F, -.125F, .25F, .75F, .125F);
        box(rightLeg = part("rightLeg"), id(armature, "Thigh_R"), id(armature, "Leg_R"), -.25F, 0F, -.125F, 0F, .75F, .125F);
    }

    /** The parts Epic Fight hides for the local player in first person, where it draws no own body (the hat layer is headwear, not hidden). */
    public List<MeshPart> firstPersonHidden() { return List.of(head, torso, leftArm, rightArm, leftLeg, rightLeg); }

    private static int id(Armature armature, String joint) { return armature.searchJointByName(joint).getId(); }
}
