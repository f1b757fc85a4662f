/*
 * Holds a three-part version as digit strings: a major of any length, a one-digit middle and a
 * two-digit minor. The string constructor checks those lengths and that each part parses as an
 * int, while the int constructor splits a combined major-middle number. The getters parse the
 * strings back, and toString returns the subclass's formatVersion.
 */
package app.device.version;

import androidx.annotation.NonNull;

public abstract class Version {

    @NonNull
    String minor;
    @NonNull
    String middle;
    @NonNull
    String major;

    Version(@NonNull String major, @NonNull String middle, @NonNull String minor) {
        if(major.length() <= 0
                || middle.length() != 1
                || minor.length() != 2) {
            // Lengths are checked before parsing, so "1","2","3" fails here because the minor must
            // be two characters.
            throw new IllegalArgumentException("Major version must be at least 1 char long; middle: 1 char; minor: 2 chars");
        }
        try {
            // These parses only validate the parts; a major too long for an int also lands in the
            // catch and becomes an IllegalArgumentException.
            Integer.parseInt(major);
            Integer.parseInt(middle);
            Integer.parseInt(minor);
            this.major = major;
            this.middle = middle;
            this.minor = minor;
        }
        catch(NumberFormatException ex) {
            throw new IllegalArgumentException("Invalid parameters: only digits allowed");
        }
    }

  public static String formatParts(@NonNull String major, @NonNull String middle, @NonNull String minor) {
      // All-zero parts format as "-", and anything else as dotted text, so "1","2","03" gives
      // "1.2.03". Non-numeric input throws NumberFormatException.
      if(Integer.parseInt(major) == 0
              && Integer.parseInt(middle) == 0
              && Integer.parseInt(minor) == 0) {
          return "-";
      } else {
          return major + "." + middle + "." + minor;
      }
  }


  Version(int majorMiddle, int minorVersion) {
        if (minorVersion < 0 || minorVersion > 99) {
            throw new IllegalArgumentException("Minor version must be between 0 and 99: " + minorVersion);
        }
        if(minorVersion < 10) {
            // Pads the minor to two digits, so 5 becomes "05", matching the string form.
            minor = "0" + Integer.toString(minorVersion);
        } else {
            minor = Integer.toString(minorVersion);
        }
        if (majorMiddle < 10) {
            throw new IllegalArgumentException("Major and middle version as an integer must be greater than 10: " + majorMiddle);
        }
      // the last digit is the middle version, the digits before it the major version
      String s = Integer.toString(majorMiddle);
      int length = s.length();
      int split = length - 1;
      // For 123 with minor 4, this yields major "12", middle "3" and minor "04".
      middle = s.substring(split,length);
      major = s.substring(0,split);
    }

  public final int getMajor() {
      return Integer.parseInt(major);
  }

  public final int getMajorMiddle() {
    // Reverses the int constructor's split: major 12 and middle 3 give 123.
    return getMajor() * 10 + getMiddle();
  }

  public final int getMiddle() {
      return Integer.parseInt(middle);
  }

  public final int getMinor() {
      return  Integer.parseInt(minor);
  }

    abstract String formatVersion();

    @Override
    public String toString() {
        return formatVersion();
    }
}
