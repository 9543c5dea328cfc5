package com.example.examplemod;

import java.util.regex.Pattern;

/**
 * Adds to a fragment shader a discard of fragments closer to the eye than a uniform radius. The
 * original main is renamed and called from a new main appended at the end, so #version and
 * #extension lines stay first. Uniforms default to 0, which keeps the shader drawing as before.
 */
public final class EyeExclusion {
    static final String RADIUS = "ExampleModEyeRadius";
    static final String INVERSE_PROJECTION = "ExampleModEyeInverseProjection";
    static final String VIEWPORT = "ExampleModEyeViewport";
    /**
     * Matches "void main()" and "void main(void)" with any spacing. The \b stops names such as
     * "mymain" from matching.
     */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(void\\s*)?\\)");
    /**
     * Viewport-relative window coordinates and depth, both in 0..1, map to -1..1; the w of 1.0
     * stays 1.0. A radius of 0 skips the test, so programs never given the uniform draw as before.
     */
    private static final String WRAPPER = """

            uniform float %1$s;
            uniform mat4 %2$s;
            uniform vec4 %3$s;
            void main() {
                if (%1$s > 0.0) {
                    // Window position and depth back to view space through the inverse projection.
                    vec4 ndc = vec4((gl_FragCoord.xy - %3$s.xy) / %3$s.zw, gl_FragCoord.z, 1.0) * 2.0 - 1.0;
                    vec4 view = %2$s * ndc;
                    if (length(view.xyz / view.w) < %1$s) discard;
                }
                examplemod_main();
            }
            """.formatted(RADIUS, INVERSE_PROJECTION, VIEWPORT);

    /** Idempotent; a source without main (or already patched) is returned unchanged. */
    public static String patch(String fragmentSource) {
        // Finding the radius uniform means the source is already patched, so patching twice
        // returns it unchanged.
        if (fragmentSource.contains(RADIUS) || !MAIN.matcher(fragmentSource).find()) return fragmentSource;
        // The wrapper is appended after the renamed main, so examplemod_main is declared before
        // the wrapper calls it.
        return MAIN.matcher(fragmentSource).replaceAll("void examplemod_main()") + WRAPPER;
    }

    private EyeExclusion() {}
}
