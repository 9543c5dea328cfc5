// Job 6: the per-skill overrides' file form: which entries are trusted, their decoding and their stable encoding.
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SkillCameraPolicyTest {
    @Test
    void validAcceptsOnlyWellFormedEntries() {
        // An entry needs a lowercase namespaced id or *, one of the accepted camera names
        // (SIDEWAYS is not one), lowercase true or false, and exactly three fields; anything that
        // is not a String fails.
        assertTrue(SkillCameraPolicy.valid("epicfight:roll|STABILIZED|false"));
        assertTrue(SkillCameraPolicy.valid("*|FOLLOW_ANIMATION|true"));
        for (Object bad : new Object[] {"Epicfight:roll|DEFAULT|true", "roll|DEFAULT|true", "a:b|SIDEWAYS|true",
                "a:b|DEFAULT|", "a:b|DEFAULT|yes", "a:b|DEFAULT|true|x", 42}) {
            assertFalse(SkillCameraPolicy.valid(bad), String.valueOf(bad));
        }
    }

    @Test
    void decodeDropsMalformedAndEncodeSortsById() {
        Map<String, SkillCameraPolicy.Choice> choices = SkillCameraPolicy.decode(List.of("z:z|FOLLOW_ANIMATION|true",
                "bad entry", "a:a|DEFAULT|false", "z:z|STABILIZED|false"));
        // The malformed entry is dropped; the repeated z:z keeps its first position but takes its
        // later value.
        assertEquals(List.of("z:z", "a:a"), List.copyOf(choices.keySet()));
        assertEquals(new SkillCameraPolicy.Choice(SkillCameraPolicy.Camera.STABILIZED, false), choices.get("z:z"));
        List<String> encoded = SkillCameraPolicy.encode(choices);
        // Encoding sorts by id, and the round trip gives an equal map since map equality ignores
        // order.
        assertEquals(List.of("a:a|DEFAULT|false", "z:z|STABILIZED|false"), encoded);
        assertEquals(choices, SkillCameraPolicy.decode(encoded));
    }
}
