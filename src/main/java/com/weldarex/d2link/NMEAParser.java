/*
 * Updates an existing Location in place from one NMEA sentence, choosing a parser by its $GPGGA,
 * $GPGSV or $GPRMC prefix. Each parser splits the sentence on commas and walks the fields by
 * index. Coordinates in ddmm.mmmm become decimal degrees, and the hemisphere sign is applied after
 * the value. Fix quality and satellite counts go into the Location's extras Bundle. Fields that
 * are missing or fail to parse keep earlier values, and any other exception ends parsing silently
 * with whatever was already set.
 */
package com.weldarex.d2link;

import android.location.Location;
import android.os.Bundle;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

//Utility class to set Locations from a NMEA Sentence String
//previous location is modified with the new values
public final class NMEAParser
{
	public static final String GPGGA = "$GPGGA";
	public static final String GPRMC = "$GPRMC";
	public static final String GPGSV = "$GPGSV";
	//$GPGSV Satellites in View, number of satellites
	
	public static void SetGPS(String nmea, Location gp)
	{
		// A null Location is ignored, and a sentence with any other prefix leaves it untouched.
		if(gp != null)
		{
			if (nmea.startsWith(GPGGA)) {
				setFix(nmea, gp);
			} else if(nmea.startsWith(GPGSV)) {
				setNumberOfSatellites(nmea, gp);
			} else if (nmea.startsWith(GPRMC)) {
				setGeoPosition(nmea, gp);
			}
		}	
	}

	private static void setNumberOfSatellites(String nmea, Location gp)
	{
		// Field 3 of GSV is the number of satellites in view. na stays -1 when that field is
		// missing or not an integer. Existing extras are reused so their other keys survive.
		int na = -1;
		try {
			String[] sa = nmea.split(",");
			na = Integer.parseInt(sa[3]);
		} catch (Exception e) {
		}
        Bundle extras = gp.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt("satellites", na);
        gp.setExtras(extras);
	}

	private static void setGeoPosition(String nmea, Location gp)
	{
		try {
			// Starts from the current clock, so the Location still gets a time when the time or
			// date fields are missing or bad.
			gp.setTime(System.currentTimeMillis()); 
	
			String[] sa = nmea.split(",");
			boolean getOutNow = false;
			String s;
			int year= 2000;
			// Calendar months are zero-based
			int month = -1;
			int day = 0;
			int hour= -1;
			int minute= 0;
			int second= 0;
			for(int i=0; i<sa.length; i++)
			{
				s = sa[i];
				switch(i)
				{
					case 0:
						if(!s.startsWith(GPRMC)) getOutNow = true;
						break;
					case 1:	// Time.Milliseconds. UTC 020745.00
						if (s.length() > 5) {
							try {
								hour= (int)Double.parseDouble(s.substring(0, 2));
								minute= (int)Double.parseDouble(s.substring(2, 4));
								second= (int)Double.parseDouble(s.substring(4, 6));
							} catch (Exception e) {
							}
						}
						break;
					case 2: // A is OK
						// A status other than A stops the loop here. Position, speed, bearing and
						// date are then not updated, though the time was already set to now.
						if(!s.equals("A")) getOutNow = true;
						break;
				    case 3: {	// Current latitude 5133.4621 = 51 deg, 33.4621 min
		        	    // For 5133.4621, pos is 4, the degrees are 51, and 33.4621 / 60 is about
		        	    // 0.5577, giving 51.5577. The split at pos-2 expects two minute digits
		        	    // before the point.
		        	    int pos = s.indexOf(".");
		        	    if(pos>0) {
			            	try {
			            		double degree = Double.parseDouble(s.substring(0, pos-2));
			            		double decimal = Double.parseDouble(s.substring(pos-2)) / 60;
								gp.setLatitude(degree + decimal);
							} catch (NumberFormatException e) {
							}
		        	    }
		        	    break;
		        	}
					case 4: // N or S
						// This negates whatever latitude is set at this point, which relies on
						// field 3 having been handled first.
						if(s.equals("S")) gp.setLatitude(gp.getLatitude() * -1);
						break;
		        	case 5: {	// Current longitude 12033.3693 = 120 deg, 33.3693min
		        	    int pos = s.indexOf(".");
		        	    if(pos>0) {
			            	try {
			            		double degree = Double.parseDouble(s.substring(0, pos-2));
			            		double decimal = Double.parseDouble(s.substring(pos-2)) / 60;
								gp.setLongitude(degree + decimal);
							} catch (NumberFormatException e) {
							}
		        	    }
						break;
		        	}
					case 6: // E or W
						if(s.equals("W")) gp.setLongitude(gp.getLongitude() * -1);
						break;
					case 7:		// Speed in knots, kept in m/s as Location speeds are
			            try {
							// For example, 10 knots become about 5.144 m/s.
							gp.setSpeed((float)(Float.parseFloat(s) * 0.514444));
						} catch (NumberFormatException e) {
						}
						break;
					case 8:		// track angle in degrees (True north)
			            try {
							gp.setBearing(Float.parseFloat(s));
						} catch (NumberFormatException e) {
						}
						break;
					case 9:	// Date. 310707
						if (s.length() > 5) {
							try {
							// Each part adds to its start value: 310707 gives day 31, month -1 + 7
							// = 6 (July), and year 2007.
							day += (int)Double.parseDouble(s.substring(0, 2));
							month += (int)Double.parseDouble(s.substring(2, 4));
							year += (int)Double.parseDouble(s.substring(4, 6));
				            // The date is applied only when field 1 parsed an hour; otherwise the
				            // time stays at now.
				            if(hour>-1) {
					            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
					            cal.set(year, month, day, hour, minute, second);
	
					            gp.setTime(cal.getTime().getTime());
				            }
							} catch (Exception e) {
				        	}
			            }   
					default:
				}
				if(getOutNow) break;
			}
		} catch (Exception e) {
    	}
	}

	private static void setFix(String nmea, Location gp)
	{
		try {
			// Field 1 sets only hours, minutes and seconds on today's UTC date (yesterday's for a fix
			// from just before midnight). Milliseconds keep the current clock value.
			gp.setTime(System.currentTimeMillis()); 
			String[] sa = nmea.split(",");
			boolean getOutNow = false;
			String s;
	        Bundle extras = gp.getExtras();
			// Fields follow the GGA order: time, latitude, N/S, longitude, E/W, fix quality,
			// satellites, HDOP and altitude. The loop stops after altitude.
			for(int i=0; i<sa.length; i++)
			{
				s = sa[i];
				switch(i)
				{
					case 0:
						if(!s.startsWith(GPGGA)) getOutNow = true;
						break;
					case 1:	// Time.Milliseconds. UTC 020745.00
						if (s.length() > 5) {
							try {
								int  hh = (int)Double.parseDouble(s.substring(0, 2));
								int  mm = (int)Double.parseDouble(s.substring(2, 4));
								int  ss = (int)Double.parseDouble(s.substring(4, 6));
								// cal starts at the current UTC time, and only its hour, minute
								// and second are replaced. A 23:59:50 fix read at 00:00:05 lands
								// nearly 24 hours ahead, so it is moved back a day.
								Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								cal.set(Calendar.HOUR_OF_DAY,hh);
								cal.set(Calendar.MINUTE,mm);
								cal.set(Calendar.SECOND,ss);
								// A fix stamped just before midnight and read just after it is from
								// the day before.
								if (cal.getTimeInMillis() - System.currentTimeMillis() > 12 * D2LinkActivity.ONE_HOUR)
									cal.add(Calendar.DATE, -1);
					            gp.setTime(cal.getTime().getTime());
							} catch (Exception e) {
							}
					    }
						break;
	
		        	case 2: {	// Current latitude 5133.4621 = 51 deg, 33.4621 min
		        	    int pos = s.indexOf(".");
		        	    if(pos>0) {
			            	try {
			            		double degree = Double.parseDouble(s.substring(0, pos-2));
			            		double decimal = Double.parseDouble(s.substring(pos-2)) / 60;
								gp.setLatitude(degree + decimal);
							} catch (NumberFormatException e) {
							}
		        	    }
		        	    break;
		        	}
				    case 3: // N or S
				    	if(s.equals("S")) gp.setLatitude(gp.getLatitude() * -1);
				    	break;
		
		        	case 4: {	// Current longitude 12033.3693 = 120 deg, 33.3693min
		        	    int pos = s.indexOf(".");
		        	    if(pos>0) {
			            	try {
			            		double degree = Double.parseDouble(s.substring(0, pos-2));
			            		double decimal = Double.parseDouble(s.substring(pos-2)) / 60;
								gp.setLongitude(degree + decimal);
							} catch (NumberFormatException e) {
							}
		        	    }
		        	    break;
		        	}
					case 5: // E or W
						if(s.equals("W")) gp.setLongitude(gp.getLongitude() * -1);
						break;
					case 6:	// GPS Fix quality
						{
							// A missing or non-numeric quality is stored as 0.
							int fixQuality = 0;
							try {
								fixQuality = Integer.parseInt(s);
							} catch (Exception e) {
							}
				            if (extras == null) {
				                extras = new Bundle();
				            }
				            extras.putInt("fixquality", fixQuality);
				            gp.setExtras(extras);
						}
						break;
					case 7:	// Satellites
						// A bad count leaves the satellites extra unchanged, unlike the GSV path,
						// which stores -1.
						try {
				            if (extras == null) {
				                extras = new Bundle();
				            }
							extras.putInt("satellites", Integer.parseInt(s));
							gp.setExtras(extras);
						} catch (NumberFormatException e) {
						}
						break;
		        	case 8:	// Horizontal dilution of precision (relative accuracy of horizontal position)
			        	break;
					case 9:		// Altitude in meters
			            try {
				            gp.setAltitude(Float.parseFloat(s));
				        } catch (NumberFormatException e) {
				        }
			            // Stopping here skips the GGA fields after altitude.
			            getOutNow = true;    
				default:
				}
				if(getOutNow) break;
			}
		} catch (Exception e) {
    	}
	}
}
