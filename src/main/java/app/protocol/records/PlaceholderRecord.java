/*
 * Registers a DeployRecord variant under the chunk id "LP" and inherits all of its decoding and
 * encoding.
 */
package app.protocol.records;

import chunk.annotation.ChunkId;

@ChunkId("LP")
public class PlaceholderRecord<DT, TI> extends DeployRecord<DT, TI> {
}
