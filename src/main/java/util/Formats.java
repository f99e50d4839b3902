/*
 * Static helpers for Italian display: cent amounts get dot grouping and comma decimals, and dates
 * are reordered to day/month/year.
 */
package util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

// Importi in centesimi mostrati come 1.000,00; date yyyy-MM-dd mostrate come dd/MM/yyyy
public final class Formats {

    public static String formatAmount(long cents) {
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ITALY));
        // valueOf with scale 2 divides by 100 exactly. For example, 123456 becomes 1234.56, shown
        // as 1.234,56.
        return format.format(BigDecimal.valueOf(cents, 2));
    }

    public static String formatDate(String date) throws ParseException {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY)
                .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).parse(date));
    }
}
