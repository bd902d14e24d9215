package DaldaBex;

public class RegionResolver {

  // "US_EAST_1", "us-east-1" or "useast1" to "us-east-1"; empty stays empty
  public static String resolve(String region) {
    if (StringUtils.isNullOrEmpty(region)) return "";
    String name = region.trim().toLowerCase().replace('_', '-');
    // Only names without a dash are reshaped. The lazy prefix lets "apsoutheast2" become
    // "ap-southeast-2". Names that do not fit stay as they are.
    return name.contains("-") ? name : name.replaceFirst("^([a-z]+?)(north|south|east|west|central|northeast|southeast|northwest|southwest)(\\d+)$", "$1-$2-$3");
  }
}
