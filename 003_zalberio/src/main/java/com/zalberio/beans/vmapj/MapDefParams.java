package com.zalberio.beans.vmapj;

import com.zalberio.mapdefcontainer.MapDefContainer;

import java.io.Serializable;

/**
 * Names a map definition: the container that stores it and its name there.
 */
public class MapDefParams implements Serializable {

  private MapDefContainer mapDefContainer;
  private String mapName;

  /**
   * Neither argument is checked, and the pair never changes after construction.
   */
  public MapDefParams(MapDefContainer mapDefContainer, String mapName) {
    this.mapDefContainer = mapDefContainer;
    this.mapName = mapName;
  }

  public MapDefContainer getMapDefContainer() {
    return mapDefContainer;
  }

  public String getMapName() {
    return mapName;
  }
}
