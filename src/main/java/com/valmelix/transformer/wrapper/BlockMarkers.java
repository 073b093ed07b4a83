/*
 * Three empty marker classes grouped in one holder, none of which can be instantiated or carries
 * any state.
 */
package com.valmelix.transformer.wrapper;

public final class BlockMarkers {
  private BlockMarkers() {
  }

  public static final class PointerMarker {
    private PointerMarker() {
    }
  }

  public static final class BaseMarker {
    private BaseMarker() {
    }
  }

  public static final class TableMarker {
    private TableMarker() {
    }
  }
}
