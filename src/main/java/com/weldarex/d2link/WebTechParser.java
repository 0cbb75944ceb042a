/*
 * Holds the latest vehicle and GPS readings in one shared instance and fills them from text
 * replies. getWTJBusData routes each reply by the exact command string that produced it, updating
 * ignition, odometer, fuel level or engine speed. The three GPS methods write satellite count,
 * time, position, speed, bearing and altitude straight into a Location the caller supplies.
 * Number-parsing failures are caught, so a bad reply leaves a field at -1 or at its previous value
 * rather than throwing. The fields are plain ints and longs shared by every caller of getInstance.
 */
package com.weldarex.d2link;

import android.location.Location;
import android.os.Bundle;

import java.util.Calendar;

public class WebTechParser {

	private int IgnitionSwitch; // 0 = on, 1 = off, -1 = unknown
	private long _lastOdometerDT;
	private int Odometer;
	private long _lastFuelLevelDT;
	private int FuelLevel;
	private int EngineSpeed;
	private int NumberOfSatellites;

	
	/**
	 * Created lazily on the first getInstance call; the synchronized getter lets only one be built
	 * even when first calls race.
	 */
	private static WebTechParser instance;
	private WebTechParser() {		
	}
	public static synchronized WebTechParser getInstance() {
		if (instance == null)
			instance = new WebTechParser();
		return instance;
	}
	
	public int getIgnitionSwitch() {
		return IgnitionSwitch;
	}
	public void setIgnitionSwitch(int ignitionSwitch) {
		IgnitionSwitch = ignitionSwitch;
	}
	
	public long get_lastOdometerDT() {
		return _lastOdometerDT;
	}
	
	public void set_lastOdometerDT(long _lastOdometerDT) {
		this._lastOdometerDT = _lastOdometerDT;
	}
	
	public int getOdometer() {
		return Odometer;
	}
	public void setOdometer(int odometer) {
		Odometer = odometer;
	}
	public long get_lastFuelLevelDT() {
		return _lastFuelLevelDT;
	}
	public void set_lastFuelLevelDT(long _lastFuelLevelDT) {
		this._lastFuelLevelDT = _lastFuelLevelDT;
	}
	public int getFuelLevel() {
		return FuelLevel;
	}
	public void setFuelLevel(int fuelLevel) {
		FuelLevel = fuelLevel;
	}
	public int getEngineSpeed() {
		return EngineSpeed;
	}
	public void setEngineSpeed(int engineSpeed) {
		EngineSpeed = engineSpeed;
	}
	
	
	public int getNumberOfSatellites() {
		return NumberOfSatellites;
	}
	public void setNumberOfSatellites(int numberOfSatellites) {
		NumberOfSatellites = numberOfSatellites;
	}
	/**
	 * cmd must equal one of four exact strings, and any other string changes nothing. It returns
	 * nothing; results land in the fields.
	 */
	public void getWTJBusData(String cmd, String packetData) throws Exception{
		
		String[] values;
		if(cmd.equals("in 1")){
			// Reset first, so a reply other than on or off (compared case-insensitively) leaves
			// the state unknown.
			IgnitionSwitch = -1;
			// parse ignition data
			// 1 = Off, 0 = on
			try{			
				if(packetData.length() > 0){
					if(packetData.toLowerCase().equals("on")){
						IgnitionSwitch = 0;
					}else if(packetData.toLowerCase().equals("off")){
						IgnitionSwitch = 1;
					}
				}
				
			}catch(Exception ex){}
		} else if(cmd.equals("odometer")){
				long dt = System.currentTimeMillis();
				int i = -1;
				try {
					// Truncates a decimal reading, e.g. "12345.7" becomes 12345; a non-numeric
					// reply leaves -1.
					i = (int) Double.parseDouble(packetData);
				} catch (Exception e) {
				}
				// A valid reading is always stored, but a failed one (-1) only once more than
				// 600000 ms (ten minutes) have passed since the last store. The timestamp starts
				// at 0, so the very first failure is stored.
				if(i > -1 || dt - _lastOdometerDT > 600000){		
					Odometer = i;
					_lastOdometerDT = dt;
				}
				
		} else if(cmd.equals("jbmon data 128 96")){
			long dt = System.currentTimeMillis();
			int i = -1;
			// jbus data
			values = packetData.split(" ");
			// The value is the fourth space-separated token; with three or fewer tokens i stays -1
			// and the same ten-minute rule decides whether -1 is stored.
			try {
				if(values.length > 3)
					i = (int) Double.parseDouble(values[3]);
			} catch (Exception e) {
			}
			if(i > -1 || dt - _lastFuelLevelDT > 600000){		
				FuelLevel = i;
				_lastFuelLevelDT = dt;
			}
		} else if(cmd.equals("jbmon data 128 190")){
			// Unlike fuel level there is no hold time: engine speed drops to -1 whenever the
			// fourth token is missing or not a number.
			EngineSpeed = -1;
			// parse engine data
			values = packetData.split(" ");
			try{		
				if(values.length > 3)
					EngineSpeed = (int) Double.parseDouble(values[3]);
			}catch(Exception ex){}
		}
	}
	
	/**
	 * Replies of 10 characters or fewer are ignored, leaving the Location's extras untouched.
	 */
	public void getWTGPSNumberOfSatellite(Location loc, String gpsData) {
		
		if(gpsData.length() > 10){
			try{		
				// count every "U" in the gps data, afresh for each reply
				NumberOfSatellites = 0;
				// Counts 'U' characters by cutting the string after each hit, e.g. "xUUxU" counts
				// 3; the loop ends when no 'U' remains or one is the last character.
				int pos = gpsData.indexOf("U");
				while(pos > -1){
					NumberOfSatellites++;
					if((pos + 1) >= gpsData.length()){
						break;
					}else{
						gpsData = gpsData.substring(pos + 1);
						pos = gpsData.indexOf("U");
					}
				}
				
			}catch(Exception ex){
			}
			
			// The new Bundle replaces the Location's extras, so only the count under "satellites"
			// remains.
			Bundle bd = new Bundle();
			bd.putInt("satellites", NumberOfSatellites);
			loc.setExtras(bd);
		}
		
	}
	/**
	 * Replies of 17 characters or fewer are skipped. After the first colon and trimming, the first
	 * 14 characters are read as year(4), month(2), day(2), hour(2), minute(2) and second(2).
	 */
	public void getWTGPSDate(Location loc, String gpsData) throws Exception {
		
		if(gpsData.length() > 17){
			try {

				String item = ":";
				int pos = gpsData.indexOf(item);
				pos += item.length();			
				// With no colon, indexOf gives -1 and adding 1 makes pos 0, so the block is
				// skipped.
				if (pos > 0) {
					gpsData = gpsData.substring(pos).trim();
					// Fields not set below, including milliseconds, keep the current time's
					// values. Month has 1 subtracted because Calendar months start at 0.
					Calendar cal = Calendar.getInstance();					
					cal.set(Calendar.YEAR, (int) Double.parseDouble(gpsData.substring(0, 4)));
					cal.set(Calendar.MONTH, (int) Double.parseDouble(gpsData.substring(4, 6)) - 1);
					cal.set(Calendar.DAY_OF_MONTH, (int) Double.parseDouble(gpsData.substring(6, 8)));
					cal.set(Calendar.HOUR_OF_DAY, (int) Double.parseDouble(gpsData.substring(8, 10)));
					cal.set(Calendar.MINUTE, (int) Double.parseDouble(gpsData.substring(10, 12)));
					cal.set(Calendar.SECOND, (int) Double.parseDouble(gpsData.substring(12, 14)));
					loc.setTime(cal.getTime().getTime());
				}
			} catch (Exception ex) {
			}
		}
		
	}
	/**
	 * Replies of 58 characters or fewer are ignored. Each tag is parsed in its own try, so a
	 * missing or malformed field leaves that Location value unchanged while the others still
	 * parse.
	 */
	public void getWTGPSData(Location loc, String gpsData) throws Exception {
		
		if(gpsData.length() > 58){
			// parse the web tech data
			String item = "";
			int pos = -1;

			try{		
				// Get latitude, negative when prefixed by "-"
				item = "LATITUDE:";				
				pos = gpsData.indexOf(item);
				if(pos > -1){
					pos += item.length();
					// Nine characters: a sign, two degree digits, two minute digits and four
					// digits divided by 360000; e.g. "+45301234" gives 45 + 30/60 + 1234/360000 ≈
					// 45.503428.
					String lt = gpsData.substring(pos, pos + 9);
					
					loc.setLatitude(Double.parseDouble(lt.substring(1,3)) + (Double.parseDouble(lt.substring(3,5)) / 60) + (Double.parseDouble(lt.substring(5))  / 360000) );
					if(lt.startsWith("-")){
						loc.setLatitude(-1 * loc.getLatitude());
					}
				}
			}catch(Exception ex){
			}
			// Get longitude, negative when prefixed by "-"
			item = "LONGITUDE:";
			try{		
				pos = gpsData.indexOf(item);
				if(pos > -1){
					pos += item.length();
					// Same layout with three degree digits in ten characters; e.g. "-073151200"
					// gives 73 + 0.25 + 0.003333 ≈ 73.253333, then negated.
					String lo = gpsData.substring(pos, pos + 10);

					loc.setLongitude(Double.parseDouble(lo.substring(1,4)) + (Double.parseDouble(lo.substring(4,6)) / 60) + (Double.parseDouble(lo.substring(6))  / 360000) );
					if(lo.startsWith("-")){
						loc.setLongitude(-1 * loc.getLongitude());
					}
				}
			}catch(Exception ex){
			}
			
			// Get groundspeed (first 3 digits) and heading (next 3 digits)
			item = "GROUNDSPEED:";
			try{		
				pos = gpsData.indexOf(item);
				if(pos > -1){
					pos += item.length();
				
					// First three digits are scaled by 0.62137 into speed and the next three
					// become bearing; e.g. "100270" gives speed 62.137 and bearing 270.
					String gs = gpsData.substring(pos, pos + 6);
					
					loc.setSpeed(Float.parseFloat(gs.substring(0, 3)) * 0.62137f);
					loc.setBearing(Float.parseFloat(gs.substring(3, 6)));
				}				
			}catch(Exception ex){
			}

			// Get altitude
			item = "ALTITUDE:";
			try{		
				pos = gpsData.indexOf(item);
				if(pos > -1){
					pos += item.length();
					// Exactly four characters are parsed; a shorter or non-numeric value throws
					// and altitude stays unchanged.
					String al = gpsData.substring(pos, pos + 4);
					
					loc.setAltitude(Float.parseFloat(al));
				}
			}catch(Exception ex){
			}
			
			// Locate travel; the value itself is not used
			item = "TRAVEL:";
			try{		
				pos = gpsData.indexOf(item);
				if(pos > -1){
					pos += item.length();
				}
			}catch(Exception ex){
			}
		
		}
		
	}
	
}
