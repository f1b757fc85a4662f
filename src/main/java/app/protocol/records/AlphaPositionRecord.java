/*
 * Tags the "AP" chunk, which uses DeployRecord's position and time layout.
 */
package app.protocol.records;

import chunk.annotation.ChunkId;

@ChunkId("AP")
public class AlphaPositionRecord<DT, TI> extends DeployRecord<DT, TI> {

}
