/*
 * Pairs an int kind with a name. The three-argument constructor joins package and name with a dot
 * and writes a null package as the text "null", so package "x.y" and name "Z" give "x.y.Z".
 */
package app.chunk.pipeline;

import java.util.Objects;

public class ChunkType
{
    private int kind;
    private String name;

    public ChunkType(int kind, String pkg, String name)
    {
        this(kind, Objects.toString(pkg, "null") + "." + name);
    }

    public int getKind()
    {
        return kind;
    }

    public String getName()
    {
        return name;
    }

    public ChunkType(int kind, String name)
    {
        this.kind = kind;
        this.name = name;
    }
}
