// Stand-in for e-cology's weaver.general.TimeUtil: day of week of a yyyy-MM-dd date.
package weaver.general;

import java.time.LocalDate;

public class TimeUtil {

    /** 星期几：0=周日，1=周一 … 6=周六 */
    public static int getDayOfWeek(String date) {
        return LocalDate.parse(date).getDayOfWeek().getValue() % 7;
    }
}
