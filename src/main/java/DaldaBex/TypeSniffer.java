package DaldaBex;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Uses example strings to provide a best guess of the data type they represent.
 */
public class TypeSniffer {
  private String text;
  private boolean isBoolean=false;
  private boolean isCurrency=false;
  private boolean isTime=false;
  private boolean isDate=false;
  private boolean isDateTime=false;
  private boolean isDouble=false;
  private boolean isInteger=false;
  private boolean isLong=false;
  private boolean allowDecimal=false;
  private boolean isDecimal=false;
  private boolean isUnknown=true;
  private boolean allowPercent=false;
  private boolean trackLength=false;

  private int maxLength=-1;
  private boolean hasDateValue=false;
  private char negativeSign='-';
  private char positiveSign='+';
  private char[] dateSeparators={'/','-', ':',' ','.'};
  private char[] timeSeparators={':',' ','.'};
  private static String[] epochNames={"UNIX","UNIXMILIS","UNIX_17","TICKS","FILETICKS"};
  private Locale locale=null;
  private NumberFormat numberFormat;
  private char decimalSeparator;
  private char groupingSeparator;
  private char percentSign='%';
  private static PatternMatcher timePattern=new PatternMatcher("^(2[0-3]|[01]?[0-9]):([0-5]?[0-9]):([0-5]?[0-9])(\\.[0-9]{1,8})?$",Pattern.UNIX_LINES);

  private String[] dateFormats=new String[0];
  private String[] timeFormats=new String[0];



/**
 * Constructor for a type based on a single string value
 * @param text
 */
public TypeSniffer(String text) {
 this(text,new SniffOptions());
}

/*
 * constructor for a single instance
 */
public TypeSniffer(String text,SniffOptions options) {
  this.text=text;
  this.isBoolean=options.isBoolean;
  this.isCurrency=options.isCurrency;
  this.isTime=options.isTime;
  this.isDate=options.isDate;
  this.isDateTime=options.isDateTime;
  this.isDouble=options.isDouble;
  this.isInteger=options.isInteger;
  this.isLong=options.isLong;
  this.allowDecimal=options.allowDecimal;
  this.trackLength=options.trackLength;
  this.allowPercent=options.allowPercent;
  this.dateFormats=options.dateFormats;
  this.timeFormats=options.timeFormats;
   if (this.isDate||this.isDateTime) {
     this.hasDateValue=true;
   }
  setCulture(options.culture);
}

/**
 * set the culture for number formatting and parsing
 * @param cultureName name of culture ,  "Current" (default locale) or [lang]-[country]
 */
public void setCulture(String cultureName) {
  try {
    // An empty culture name falls back to Locale.US.
    this.locale=parseLocale(cultureName,Locale.US);
    numberFormat=DecimalFormat.getNumberInstance(locale);
    decimalSeparator=((DecimalFormat)numberFormat).getDecimalFormatSymbols().getDecimalSeparator();
    groupingSeparator=((DecimalFormat)numberFormat).getDecimalFormatSymbols().getGroupingSeparator();
  }
  catch (ODataException ex) {
    throw new IllegalArgumentException(ex.getMessage(),ex);
  }
}

/**
 *  Next call adds a example and updates the DataType
 * @param text
 */
public String detect(String text) {
  // Null or empty examples change nothing. If no non-empty example has been seen, the result stays
  // "unknown".
  if (!StringUtils.isEmpty(text)) {
    boolean hasDecimalPoint=false,hasCurrencySymbol=false;
    int exponentSign=0;
    int len,i;
    char ch;
    int spaceCount=0,digitCount=0;
    if (this.trackLength==true) {
      if (text.length()>this.maxLength)this.maxLength=text.length();
    }
    this.isUnknown=false;
    int hasDigits=0;
    char firstDigit='\0';
    int exponent=0;
    int digitsBeforeExponent=0;
    int digitsAfterExponent=0;
    // The type flags only ever go from true to false here, so each call narrows what earlier
    // examples allowed. A type stays possible only if every non-empty example fits it.
    if (this.isInteger||this.isDouble||this.isLong||this.isBoolean||this.isCurrency) {
      len=text.length();
      for(i=0;i<len;i++) {
        ch=text.charAt(i);
        if ((ch>='A'&& ch<='Z')||(ch>='a' && ch<='z')) { //Has Alpha Character
          if (isBoolean) {
            if (ch=='t' || ch=='T' || ch=='f' || ch=='F') {
              // A single t or f of either case counts as boolean. Longer text must equal "true" or
              // "false", ignoring case.
              if (text.length()>1&!text.equalsIgnoreCase("true")&!text.equalsIgnoreCase("false")) {
                isBoolean=false;
              }
            }
            else {
              isBoolean=false;
            }
          }
          // An E counts as an exponent only after a digit, and only the first one does. It also
          // sets hasDecimalPoint, so a decimal separator after the exponent counts as a second
          // point and clears double and currency.
          if (digitsBeforeExponent!=0 && (ch=='E' || ch=='e') && exponent==0) { // test for Exponent ecsentric
            exponent=1;
            hasDecimalPoint=true;
            this.isInteger=false; // has an exponent as integer
            this.isLong=false; // has an exponent as long
          }
          else {
            this.isInteger=false; // Has alpha marks as integer
            this.isLong=false; // Has alpha marks as long
            this.isDouble=false; // Has alpha marks as double
            this.isCurrency=false;
            this.isDecimal=false;
            if (digitsAfterExponent!=0)digitsAfterExponent=0;
            break;
          }
        }
        else {
          // Any non-letter clears boolean, so "1" and "0" are never booleans.
          isBoolean=false;
          if (this.isCurrency||this.isInteger||this.isLong||this.isDouble) {
            if (ch>='0' && ch<='9') {
              digitCount++;
              if (digitCount==1) {
                firstDigit=ch;
              }
              hasDigits=1;
              if (digitsBeforeExponent==0&&exponent==0) {
                digitsBeforeExponent=1;
              }
              else if (exponent!=0&&digitsAfterExponent==0) {
                digitsAfterExponent=1;
              }
            }
            else {
              if (ch==decimalSeparator) {
                this.isInteger=false; // has decimal point as integer
                this.isLong=false; // has decimal point as long
                if (hasDecimalPoint) {
                  this.isCurrency=false; // has 2 decimal points as currency
                  this.isDouble=false; // has 2 decimal points as double
                }
                else {
                  hasDecimalPoint=true;
                }
              }
              else if (Character.getType(ch)==Character.CURRENCY_SYMBOL) {
                this.isInteger=false; // has a currency symbol as integer
                this.isLong=false; // has a currency symbol as long
                this.isDouble=false; // has a currency symbol as double
                if (hasCurrencySymbol) {
                  this.isCurrency=false; // has multiple currency symbols
                }
                else {
                  hasCurrencySymbol=true;
                  // The space count restarts at the currency symbol, so one space between the
                  // symbol and the amount is allowed.
                  spaceCount=0;
                }
              }
              else if ((ch==this.negativeSign||ch==this.positiveSign)&&exponent!=0&&exponentSign==0&&digitsAfterExponent==0) {
                exponentSign++; // Has sign of the exponent
              }
              else if (ch==groupingSeparator) {
                // Grouping separators are skipped before the digit-count limits below and are
                // accepted at any position, e.g. "1,2,3" with a comma separator.
                continue;
              }
              else if ((ch==this.negativeSign||ch==this.positiveSign)&&i==0) {
                // leading sign
              }
              else {
                this.isInteger=false; // has other char as integer
                this.isLong=false; // has other char as long
                this.isDouble=false; // has other char as double
                if (ch==' ') {
                  spaceCount++;
                }
                if (hasCurrencySymbol&&spaceCount>1) {
                  this.isCurrency=false;
                }
                else if (ch!=' ' && !(ch==percentSign &&allowPercent&& i!=0&&i==len-1)) {
                  this.isCurrency=false;
                }
                if (!hasCurrencySymbol && spaceCount>=1&&i==len-1) {  // trailing space without a currency symbol
                  this.isCurrency=false;
                }
              }
            }
            if (digitCount>10) {
              this.isInteger=false; //too many digits for integer
            }
            if (digitCount>19){
              this.isLong=false;  //too many digits for long
            }
            if (i>309) {
              this.isDouble=false; // string too long for double
            }
          }
        }
      }
     
    }


    // A mantissa and an E with no exponent digits, e.g. "1E" or "1E+", is not a number of any
    // kind.
    if ((this.isInteger||this.isLong||this.isDouble||this.isCurrency)&&digitsBeforeExponent!=0&&exponent!=0&&digitsAfterExponent==0) { // Has incomplete Exponent
      this.isInteger=false;
      this.isLong=false;
      this.isDouble=false;
      this.isCurrency=false;
    }

    if (allowDecimal) {
      // With allowDecimal, a complete exponent form such as "1.5E3" reports as decimal, not
      // double.
      if (exponent!=0&&digitsBeforeExponent!=0&&digitsAfterExponent!=0) {
        this.isDecimal=true;
        this.isCurrency=false;
        this.isDouble=false;
        this.isLong=false;
        this.isInteger=false;
      }
    }

    // A value with no digits is not numeric. A value such as "012 345" (several digits, a leading
    // zero, no point, a space) is treated as a code rather than a number.
    if (hasDigits==0 || (digitCount>1&&!hasDecimalPoint&&firstDigit=='0'&&spaceCount>=1)) {  // No numeric chars or 0 starting zip,phone,social security... 
      this.isInteger=false;
      this.isDouble=false;
      this.isLong=false;
      this.isCurrency=false;
    }

    if (this.isInteger) {
      // Ten digits can still exceed the int range, e.g. 2147483648, so a ten-digit value is parsed
      // to check it.
      len=10; // up to 10 digits, digitCount leaves out the sign
      if (digitCount==len) {
        try {
          // This sets integer-only parsing on the shared numberFormat, and it stays set for later
          // calls.
          this.numberFormat.setParseIntegerOnly(true);
          Number number=numberFormat.parse(text);
          i=number.intValue();
          // If the long value differs from its int cast, the value is outside the int range.
          if (number.longValue()!=i) {
            this.isInteger=false;
          }
        }
        catch (Exception ex) {
          this.isInteger=false;
        }
      }
      else if (digitCount>len) {
        this.isInteger=false;
      }
    }

    if (!this.isInteger) {
      if (this.isLong) {
        // Length includes a leading minus sign. A leading plus is not allowed for here, so "+"
        // with 19 digits is longer than 19 and is rejected.
        if (text.charAt(0)==this.negativeSign) {
          len=20;// sign plus up to 19 digits
        }
        else {
          len=19;// up to 19 digits
        }
        // Only text at exactly the limit length is parsed. Shorter text keeps the result of the
        // character scan.
        if (text.length()==len) {
          try {
            Long.parseLong(text);
            this.isLong=true;
          }
          catch (Exception ex) {
            this.isLong=false;
          }
        }
        else if (text.length()>len) {
          this.isLong=false;
        }
      }
      if (!this.isLong) {
        if (this.isDouble) {
          if (text.charAt(0)==this.negativeSign) {
            len=309; // long values with a sign are checked by parsing
          }
          else {
            len=308; // long values are checked by parsing
          }
          // Only text of 308 characters or more is parsed. Shorter text keeps the result of the
          // character scan.
          if (text.length()>=len) {
            try {
              Double.parseDouble(text);
              this.isDouble=true;
            }
            catch (Exception ex) {
              this.isDouble=false;
            }
          }
        }
        else if (this.isBoolean||this.isCurrency) {
          this.isTime=false;
          this.isDate=false;
          this.isDateTime=false;
        }
        else if (this.isTime||this.isDate||this.isDateTime) {
          // Time is tested first, and a time match clears isDate.
          if (this.isTime)matchTimeFormats(text,this.timeFormats);
          if(this.isDate||this.isDateTime)matchDateFormats(text,this.dateFormats);
        }

      }
    }

  }
return getTypeName();
}




private boolean matchesTimePattern(String value) {
  return timePattern.matches(value);
}



private void matchDateFormats(String value,String[] formats) {
  DateConverter dateFormatter=DateConverter.newInstance();
  int i;
  boolean isNumber=StringUtils.isNumeric(value.trim());
  if (formats.length>0) {
    // A purely numeric value counts as a date only if one of the formats is an epoch name.
    if (isNumber) {
      boolean includesEpoch=false;
      for (String formatName : formats)
        if (StringUtils.containsIgnoreCase(epochNames,formatName,true))
          includesEpoch=true;
      if (!includesEpoch) {
        this.isDate=false;
        this.isDateTime=false;
        return;
      }
    }
    try {
      DateConverter dateTime=dateFormatter.parse(value,formats,false,true,true,locale,true);
      // A nonzero time part rules out a plain date but keeps datetime.
      if (dateTime.getHourPart()!=0 || dateTime.getMinutePart()!=0||dateTime.getSecondPart()!=0) {
        this.isDate=false;
      }
      return;
    }
    catch (Exception ex) {              
    }
  }
  else {
  // No formats specified, See if we can identify as a date based on the Dateseperators that are less likely to be part of other types
    if (!isNumber) {
      try {
       boolean gotSeparator=false;
        for(i=0;!gotSeparator&&i<this.dateSeparators.length;i++) {
          // A separator at index 0 does not count, so a leading "-" or "." does not make a value
          // date-like.
          if (value.indexOf(dateSeparators[i])>0) gotSeparator=true;
        }
        if (gotSeparator) {
          DateConverter dateTime=dateFormatter.parseDefault(value);
           if (dateTime.getHourPart()!=0 || dateTime.getMinutePart()!=0||dateTime.getSecondPart()!=0) {
            this.isDate=false;
          }
          return;
        }
      }
      catch (ODataException ex) {}
    }
  }
  // Reached only when no date parse succeeded.
  this.isDate=false;
  this.isDateTime=false;
}

private void matchTimeFormats(String value, String[] formats){
  int i;
  // Matches H:M:S with hours 0 to 23 and up to 8 fraction digits, e.g. "23:59:07.5".
  if (this.matchesTimePattern(value)) {
    this.isDate=false;
    return;
  }
  TimeParser timeParser=TimeParser.getInstance();
  boolean isNumber=StringUtils.isNumeric(value.trim());
  if (formats.length>0) {
    if (isNumber) {
      boolean includesEpoch=false;
      for (String formatName : formats)
        if (StringUtils.containsIgnoreCase(epochNames,formatName,true))
          includesEpoch=true;
      if (!includesEpoch) {
        this.isTime=false;
        return;
      }
    }
    try {
      if (timeParser.parse(value,formats,true,true,locale)!=null) {
        this.isDate=false;
        return;
      }
    }
    catch (Exception ex) {
    }
  }
  else {   
    // No formats specified, See if we can identify as a time based on Time Seperatores thatare less likely to be part of other types
    if (!isNumber) {
      try {
        boolean gotSeparator=false;
        for(i=0;!gotSeparator&&i<this.timeSeparators.length;i++) {
          if (value.indexOf(timeSeparators[i])>0)gotSeparator=true;
        }
        if (gotSeparator) {
          timeParser.parse(value,formats,true,true,locale);
          this.isDate=false;
          return;
        }
      }
      catch (ODataException ex) {}
    }
  }
  // Reached only when no time parse succeeded.
  this.isTime=false;
}

/**
 * get the name of the outputDataType based upon current settings
 * @return
 */
public String getTypeName() {
  // The order sets precedence when several flags are still true, e.g. a value that fits both
  // integer and long reports "integer".
  if (this.isUnknown)return "unknown";
  if (this.isInteger)return "integer";
  if (this.isLong)return "long";
  if (this.isDouble) return "double";
  if (this.isCurrency) return "currency";
  if (this.isBoolean)return "boolean";
  if (this.isDate)return "date";
  if (this.isTime)return "time";
  if (this.isDateTime)return "datetime";
  if (this.isDecimal)return "decimal";
  return "string";
}

/**
 * set the type based on dataType
 * @param outputType
 */
public void setType(String outputType) {
  this.isUnknown=false;
  this.isCurrency=false;
  this.isInteger=false;
  this.isLong=false;
  this.isDouble=false;
  this.isTime=false;
  this.isDate=false;
  this.isDateTime=false;
  this.isBoolean=false;
  this.isDecimal=false;
  String lcName=outputType.toLowerCase();
  if (lcName.equals("string")) {
    // No Action
  }
  else if (lcName.equals("int")||lcName.equals("integer")||lcName.equals("int32")) isInteger=true;
  else if (lcName.equals("long")||lcName.equals("int64")||lcName.equals("bigint"))isLong=true;
  else if (lcName.equals("bool")||lcName.equals("boolean"))isBoolean=true;
  else if (lcName.equals("double")) isDouble=true;
  else if (lcName.equals("datetime")||lcName.equals("timestamp") )isDateTime=true;
  else if (lcName.equals("date")) isDate=true;
  else if (lcName.equals("time")) isTime=true;
  else if (lcName.equals("currency")) isCurrency=true;
  else if (lcName.equals("decimal")||lcName.equals("numeric")) isDecimal=true;
  else {
    // Unrecognized type names give "unknown" from getTypeName.
    this.isUnknown=true;
  }
}

/**
 * used to see if another TypeSniffer has the same text
 * @param checkObject
 * @return boolean indicating whether the text matches
 */
@Override
public boolean equals(Object checkObject) {
  // Equality and hashCode use only the text, not the sniffed type.
  return checkObject instanceof TypeSniffer && ((TypeSniffer)checkObject).getText().equals(this.text);
}

@Override
public int hashCode() {
  return this.text==null ? 0 : this.text.hashCode();
}

/**
 * get the value associated with single instance
 * @return
 */
public String getText() {
  return this.text;
}

/**
 * Gets a suggested size... this will be the largest of the Sniffer size or the largest atring discovered
 */
public int getSuggestedSize() {
  // 11 is 10 digits plus a sign, and 20 is 19 digits plus a sign. maxLength stays -1 unless
  // trackLength is set.
  int size=-1;
  if (this.isInteger) {
    size=11;
  }
  else if (this.isLong) {
    size=20;
  }
  else if (this.isDouble) {
    size=22;
  }
  else if (this.isCurrency) {
    size=38;
  }
  else if (this.isBoolean) {
    // Boolean and date return fixed sizes whatever maxLength is.
    size=1;
    return size; //  Boolean is always 1
  }
  else if (this.isDate)
    return 10;
  else if (this.isDateTime)
    size=19;
  else 
    size=2000; // Adjust later
  if (this.maxLength>size) {
    if (size==2000) {
      // round up to 1000 char blocks
      return (this.maxLength/1000+1)*1000;
    }
    return this.maxLength;
  }
  return size;
}



/**
 * get the locale associated with a name
 * @param cultureName name
 * @param defaultIfNotFound locale to return if the name is empty
 * @return locale for the name
 */
private static Locale parseLocale(String cultureName,Locale defaultIfNotFound) throws ODataException {
  Locale locale=defaultIfNotFound;
  if (!StringUtils.isEmpty(cultureName)) {
    // "Current" uses the default locale
    if (cultureName.equalsIgnoreCase("Current")) {
      locale=Locale.getDefault();
    }
    else {
      // "en-US" becomes "en_US" and is compared, ignoring case, with Locale.toString() of each
      // available locale.
      cultureName=cultureName.replace("-","_");
      boolean found=false;
      for(Locale available : Locale.getAvailableLocales()) {
        String localeName=available.toString();
        if (cultureName.equalsIgnoreCase(localeName)) {
          locale=available;
          found=true;
          break;
        }
      }
      if (!found) {
        // Unsupported names throw. setCulture rethrows this as IllegalArgumentException.
        throw new ODataException("CoreException",StringUtils.format("The culture setting [{0}] is not supported.",new String[]{cultureName}));
      }
    }
  }
  return locale;
}



}
