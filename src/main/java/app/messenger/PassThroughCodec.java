/*
 * Codec that returns strings unchanged, does nothing in rewrite and reports itself disabled.
 */
package app.messenger;

import java.io.File;

/** 인코딩, 디코딩을 하지 않는 코덱 */
public class PassThroughCodec extends DataCodec {

  @Override
  public String encode(String data) {
    return data;
  }

  @Override
  public String decode(String data) {
    return data;
  }

  /**
   * Neither file is read or written.
   */
  @Override
  public void rewrite(File inFile, File outFile, byte[] key) {
    return;
  }

  @Override
  public boolean isEnabled() {
    return false;
  }
}
