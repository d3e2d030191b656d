package com.bumptech.glide.s.l;

/**
 * Keeps whether a pooled object is released: a_2's pools set it to true when the object goes back
 * to the pool and to false when it is acquired.
 */
public class c_2 {

  private volatile boolean a;

  /** Sets the released flag. */
  public void b(boolean isReleased) {
    this.a = isReleased;
  }
}
