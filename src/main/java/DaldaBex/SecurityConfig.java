package DaldaBex;

public class SecurityConfig {
  // the one FIPS compliance switch; Constants.fipsMode is this field
  public static boolean fipsMode = false;
}
