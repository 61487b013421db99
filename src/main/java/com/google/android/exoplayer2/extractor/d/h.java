package com.google.android.exoplayer2.extractor.d;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.l;
import com.google.android.exoplayer2.extractor.m;
import com.google.android.exoplayer2.extractor.o;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;

import java.io.EOFException;
import java.io.IOException;

/**
 * Base reader that first searches the input for the stream format and then reads samples,
 * handing them to the track output.
 */
abstract class h {

  // Reads the raw packets from the input.
  private d a;
  // Input position at which the format search stopped.
  private long f;

  private com.google.android.exoplayer2.extractor.h c;
  private o b_3;

  // Format search result, cleared once the search is done.
  private a_2 j;
  // Ticks per second of the stream.
  private int i;

  // Whether the format was sent to the track output.
  private boolean m;
  // Whether the seek map was sent to the extractor output.
  private boolean l;

  // 0: searching for the format, 1: ready to seek, 2: reading samples, 3: end of input.
  private int h_3;
  private long k_3;

  // Target time of a pending seek, -1 if none.
  private long e;
  // Ticks read so far.
  private long g;

  private f d;

  /**
   * Sets the outputs and resets the reader.
   */
  void a(com.google.android.exoplayer2.extractor.h extractorOutput, o output) {
    this.c = extractorOutput;
    this.b_3 = output;
    a = new d();
    // true starts the format search again from position 0.
    a(true);
  }

  /**
   * Resets the reader.
   *
   * @param resetFirstFrame Whether the format search starts again.
   */
  protected void a(boolean resetFirstFrame) {
    // false keeps the found format and moves to state 1, which restarts reading at f.
    if (resetFirstFrame) {
      j = new a_2();
      f = 0;
      h_3 = 0;
    } else {
      h_3 = 1;
    }
    e = -1;
    g = 0;
  }

  /**
   * Looks for the format in the given packet and stores it in {@code output}. Returns whether
   * the search goes on.
   */
  protected abstract boolean a(com.google.android.exoplayer2.util.k buffer, long offset, a_2 output)
      throws ParserException;

  /**
   * Returns the duration of the given packet in ticks.
   */
  protected abstract long b(com.google.android.exoplayer2.util.k buffer);

  /**
   * Given a timestamp in microseconds, return the time in ticks.
   */
  protected long c(long timeUs) {
    // With i = 48000, 500000 µs gives 24000 ticks. Multiplying first keeps precision.
    return timeUs * i / 1000000L;
  }

  /**
   * Given a time in ticks, return the time in microseconds.
   */
  protected long b(long timestamp) {
    // i must already be set from the format search, since it is the divisor.
    return timestamp * 1000000L / i;
  }

  protected void d(long ticks) {
    g = ticks;
  }

  final void a(long targetTimeUs) {
    a.a();
    // A seek to 0 restarts the search only while the seek map is unsent. Otherwise, once the
    // format is known, samples before e are dropped.
    if (targetTimeUs == 0) {
      a(!l);
    } else if (h_3 != 0) {
      e = d.b_();
      h_3 = 2;
    }
  }

  /**
   * Continues reading from the given input.
   *
   * @return 0 to continue, 1 if {@code seekPosition} was set, -1 at the end of the input.
   */
  final int a(com.google.android.exoplayer2.extractor.g input, l seekPosition)
          throws IOException, InterruptedException {
    switch (h_3) {
      case 0:
        return a(input);
      case 1:
        // f is cast to int, so it must fit in an int here.
        input.b((int) f);
        h_3 = 2;
        return 0;
      case 2:
        return b(input, seekPosition);
      default:
        throw new IllegalStateException();
    }
  }

  private int a(com.google.android.exoplayer2.extractor.g input) throws ParserException,
          AssetDataSource.AssetDataSourceException, ContentDataSource.ContentDataSourceException,
          FileDataSource.FileDataSourceException, HttpDataSource.HttpDataSourceException,
          RawResourceDataSource.RawResourceDataSourceException, UdpDataSource.UdpDataSourceException,
          EOFException, InterruptedException {
    boolean searching = true;
    while (searching) {
      if (!a.a(input)) {
        h_3 = 3;
        return -1;
      }
      // A nonzero k_3 makes the sample step reuse the packet already held instead of reading
      // another. The packet that ends the search therefore becomes the first sample.
      k_3 = input.c() - f;
      searching = a(a.b(), f, j);
      if (searching) {
        // f ends at the start of the packet that ended the search.
        f = input.c();
      }
    }
    i = j.a.q;
    // The format is sent only once, even across resets.
    if (!m) {
      b_3.a(j.a);
      m = true;
    }
    if (j.b != null) {
      d = j.b;
    } else if (input.d() == -1L) {
      d = new b();
    } else {
      d =
              new com.google.android.exoplayer2.extractor.d.a_2(f, input.d(), this);
    }
    // The search result is no longer needed. The input already sits after the search, so state 1
    // is skipped.
    j = null;
    h_3 = 2;
    return 0;
  }

  private int b(com.google.android.exoplayer2.extractor.g input, l seekPosition)
      throws IOException, InterruptedException {
    // A value of 0 or more is a seek request. Below -1 encodes ticks as -(ticks + 2), so -12 means
    // 10. -1 changes nothing.
    long position = d.a(input);
    if (position >= 0) {
      seekPosition.a = position;
      return 1;
    } else if (position < -1) {
      d(-position - 2);
    }
    // The seek map is sent only once, after the first call to d.a.
    if (!l) {
      m seekMap = d.d();
      c.a(seekMap);
      l = true;
    }

    if (k_3 > 0 || a.a(input)) {
      k_3 = 0;
      com.google.android.exoplayer2.util.k sample = a.b();
      long timeUs = b(sample);
      // Samples ending before e are skipped but still advance g. With e = -1 every sample passes.
      if (timeUs >= 0 && g + timeUs >= e) {
        long timeInSamples = b(g);
        b_3.a(sample, sample.c());
        b_3.a(timeInSamples, 1, sample.c(), 0, null);
        e = -1;
      }
      g += timeUs;
      return 0;
    } else {
      h_3 = 3;
      return -1;
    }
  }

  /**
   * Holds the results of the format search.
   */
  static class a_2 {

    com.google.android.exoplayer2.h a;

    // Seeker found during the search, or null.
    f b;
  }

  // Used when the input length is unknown.
  private static final class b implements f {

    @Override
    public long a(com.google.android.exoplayer2.extractor.g input) {
      // -1 asks for no seek and no position change.
      return -1;
    }

    @Override
    public m d() {
      return new m.a_2(-9223372036854775807L);
    }

    @Override
    public long b_() {
      // Seeking to 0 leaves e at 0, so no samples are skipped.
      return 0;
    }

  }

}
