// Stand-in for Minecraft's net.minecraft.client.Options: the game options the mod and the stand-in game read.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>("options.invertMouse", false);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("options.viewBobbing", true);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Double> sensitivity() { return sensitivity; }
    public OptionInstance<Boolean> invertYMouse() { return invertYMouse; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
}
