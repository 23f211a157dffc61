/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UTCTime (UNIVERSAL 23) or GeneralizedTime (UNIVERSAL 24). A decoded value is written back as
 * it was received.
 */
public class ASN1Date implements ASN1Object, ASN1Utils.Decodable
{
  private static final String TIME =
    "(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)?(\\d\\d)?([.,]\\d+)?(Z|[+-]\\d{4})?";

  private Date value;
  private int tag;
  private String text;

  /**
   * generalized true gives GeneralizedTime; false gives UTCTime for the years 1950 to 2049.
   */
  public ASN1Date(Date d, boolean generalized)
  {
    value = d;
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTime(d);
    int year = c.get(Calendar.YEAR);
    tag = generalized || year < 1950 || year > 2049 ? 24 : 23;
    text = format(tag == 24 ? "yyyyMMddHHmmss" : "yyMMddHHmmss", d);
    int ms = c.get(Calendar.MILLISECOND);
    if (tag == 24 && ms != 0)
      text += String.format(".%03d", ms).replaceAll("0+$", "");
    text += "Z";
  }

  public ASN1Date(InputStream is) throws IOException
  {
    input(is);
  }

  private static String format(String pattern, Date d)
  {
    SimpleDateFormat f = new SimpleDateFormat(pattern);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(d);
  }

  public void input(InputStream is) throws IOException
  {
    ASN1Header h = new ASN1Header(is);
    h.checkTagClass(0);
    if (h.getTag() != 23 && h.getTag() != 24)
      throw new ASN1FormatException("Time expected");
    inputBody(h, is);
  }

  public void inputBody(ASN1Header h, InputStream is) throws IOException
  {
    tag = h.getTag();
    text = new String(ASN1Utils.readBody(h, is), StandardCharsets.US_ASCII);
    Matcher m = Pattern.compile((tag == 23 ? "(\\d\\d)" : "(\\d{4})") + TIME).matcher(text);
    if (!m.matches())
      throw new ASN1FormatException("Malformed time " + text);
    int year = Integer.parseInt(m.group(1));
    if (tag == 23)
      year += year < 50 ? 2000 : 1900;
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.clear();
    c.set(year, Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
          Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
          m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
    long t = c.getTimeInMillis();
    if (m.group(7) != null)
      t += (long) (Double.parseDouble("0." + m.group(7).substring(1)) * 1000);
    String z = m.group(8);
    if (z != null && !z.equals("Z"))
    {
      int off = Integer.parseInt(z.substring(1, 3)) * 60 + Integer.parseInt(z.substring(3));
      t -= (z.charAt(0) == '+' ? 1 : -1) * off * 60000L;
    }
    value = new Date(t);
  }

  public Date getValue()
  {
    return value;
  }

  public void output(OutputStream os) throws IOException
  {
    byte[] b = text.getBytes(StandardCharsets.US_ASCII);
    new ASN1Header(tag, 0, 0, b.length).output(os);
    os.write(b);
  }

  public int length()
  {
    return 2 + text.length();
  }

  public String toString()
  {
    return text;
  }
}
