// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexSorting: orders quads by their centres, farthest first.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;
import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = centres -> IntStream.range(0, centres.length).boxed()
            .sorted(Comparator.comparingDouble(i -> -centres[i].lengthSquared())).mapToInt(i -> i).toArray();

    int[] sort(Vector3f[] centres);
}
