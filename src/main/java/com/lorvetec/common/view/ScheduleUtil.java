/*
 * A final holder for a static setDate helper that takes a CalendarList date listener and a time.
 */
package com.lorvetec.common.view;

import java.util.Date;

public final class ScheduleUtil {

	public static void setDate(CalendarList.OnDateSelectedListener listen, Date time){
	}

}
