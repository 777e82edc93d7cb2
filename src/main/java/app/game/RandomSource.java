package app.game;

/**
 * Seeded pseudo-random numbers for the track, the scenery and the particles: a plain linear
 * congruential step on seed, so a seed that callers set gives the same sequence every time.
 */
public final class RandomSource {
   public int seed;

   public int nextInt() {
      this.seed = this.seed * 1103515245 + 12345;
      return this.seed;
   }
}
