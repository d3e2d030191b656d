package com.bumptech.glide.s.l;

/**
 * Keeps whether a pooled object is released: FactoryPools' pools set it to true when the object
 * goes back to the pool and to false when it is acquired.
 */
public class ReleaseState {

  /**
   * Volatile, so a value set by the releasing or acquiring thread is seen by other threads.
   */
  private volatile boolean released;

  /** Sets the released flag. */
  public void setReleased(boolean released) {
    this.released = released;
  }
}
