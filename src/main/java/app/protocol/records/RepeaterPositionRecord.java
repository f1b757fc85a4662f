/*
 * Tags the "RP" chunk, which uses DeployRecord's position and time layout.
 */
package app.protocol.records;

import chunk.annotation.ChunkId;

@ChunkId("RP")
public class RepeaterPositionRecord<DT, TI> extends DeployRecord<DT, TI> {

}
