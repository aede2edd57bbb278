package legend.core.memory.types;

/** Stand-in for the game's mutable int holder: the members the shader transpiler uses. */
public class IntRef {
  private int value;

  public int get() {
    return this.value;
  }

  public IntRef set(final int value) {
    this.value = value;
    return this;
  }

  /** Returns the value before the increment. */
  public int incr() {
    return this.value++;
  }
}
