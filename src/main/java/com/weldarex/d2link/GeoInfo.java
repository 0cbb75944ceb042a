package com.weldarex.d2link;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.List;

public class GeoInfo {
	
	//Constants/Semaphores
	public static final double LAT_ZERO = 0;
	public static final double LON_ZERO = 0;
	public static final int    LOCATION_OK = 1;
	public static final float MPS_TO_MPH = 2.237f;
	public static final float MILE_TO_METER = 1609.344f;
	public static final long GPS_DEFAULT_TIME = 30000L;
	public static final long GPS_MINIMUM_TIME = 5000L;
	public static final float MAX_MPS = 44.7f; //100 mph = 100*MILE_TO_METER/3600 m/s
	/**
	 * Milliseconds between repeated geofence alerts.
	 */
	private static int[] GeofenceAlertInterval = {90000, 600000, 1200000};

	private int _alertCount = 0;
	
	//package-level object
	LocationListener _locationListener;
	
	public GeoInfo(D2LinkService svc) throws Exception {
		// setProvider reads _d2svc, so it must be assigned first.
		_d2svc = svc;
		setProvider();
	}

	//private variables
	private D2LinkService _d2svc;
	private LocationProvider _locationProvider = null;
	private LocationManager _locationManager = null;
	private Location _lastKnownLocation = null;
	private Location _maxSpeedLocation = null;
	public  Location DepartureLocation = null;
	private Location _currentDestination = null;
	private int      _retCode = 0;
	public float    Distance = 0f;
	public float    InRangeRadius = 0f;
	public float    OutOfRangeRadius = 0f;
	private boolean  _beenInRange = false;
	private boolean  _isArrived = false;
	private long     _lastAlertTime = 0;
	private long     _lastMovingTime = 0;

	public String AlertFor = "";
	
	public String AutoArrivalFormID = "";
	public String AutoDepartureFormID = "";
	/**
	 * 1800000 ms = 30 min.
	 */
	public double  DepartureDelayTime = 1800000;
	
	public boolean isNoPrompt = false;
	public boolean SameDestination = false;
	
	//getReturnCode
	//return: the result code for the last updated location
	//        -1: invalid
	//         1: OK
	public int getReturnCode() {
		return _retCode;
	}
	
	public void setProvider() {
		try {
			//set GPS provider
			_locationManager = (LocationManager)_d2svc.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setSpeedRequired(true);
			criteria.setBearingRequired(true);
			
			// Disabled providers are included; the list only tells whether any provider meets the
			// criteria at all.
			List<String> providers = _locationManager.getProviders(criteria, false);
		    if (providers == null || providers.size() == 0) {
		    	D2LinkService._sqlMgr.addLog("setProvider", "No GPS Providers are available.");
		    	_locationProvider = null;
		    } else {
				// GPS is preferred over network. A null provider makes startListening register
				// nothing.
				if (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			    	_locationProvider = _locationManager.getProvider(LocationManager.GPS_PROVIDER);
				else if (_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
			    	_locationProvider = _locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
				else 	 	
			    	_locationProvider = null;
		    }
		} catch(Exception e) {
			D2LinkService._sqlMgr.addLog("setProvider", e);
		}
	}
	
	//startListening
	//start listening for GPS location updates.
	//setStatus for the result.
	public void startListening() {
		if (_locationProvider == null) {
	    	D2LinkService._sqlMgr.addLog("startListening", "GPS providers are not available.");
		}
		else {
			_locationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					// Show the new location data
					try {
						if (isGoodToUpdate(location)) {
							_retCode = LOCATION_OK;
							_lastKnownLocation = location;
							if (_maxSpeedLocation == null)
								_maxSpeedLocation = _lastKnownLocation;
							else if (_maxSpeedLocation.getSpeed() < _lastKnownLocation.getSpeed())
								_maxSpeedLocation = _lastKnownLocation;
							
							// The service gets the fix before the geofence check, so an alert's form carries it.
							updateResults.run();
							if (_currentDestination != null && _lastKnownLocation != null) {
								Distance = _currentDestination.distanceTo(_lastKnownLocation);
								//counts as moving above 4m/s (9 mph)
								if (_lastKnownLocation.getSpeed() > 4) {
									_lastMovingTime = System.currentTimeMillis();
								}
								destinationAlert();
							}
						} else {
							// A rejected fix keeps the previous location but marks the result
							// invalid.
							_retCode = -1;
						}
					} catch(Exception e) {
					}
				}
				public void onProviderDisabled(String provider) {
				}
				public void onProviderEnabled(String provider) {}
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
		
			long gpsInterval = GPS_DEFAULT_TIME;
			try {
				// e.g. 60000 / 4 = 15000 ms. Results under 5000 ms are raised to 5000. If the
				// division throws, the 30000 ms default stays.
				gpsInterval = D2LinkService.iGPSInterval/D2LinkService.iGPSReadFrequency;
				gpsInterval = Math.max(GPS_MINIMUM_TIME, gpsInterval);
			} catch(Exception e) {}
			
			// Both providers feed the same listener with no distance threshold; isGoodToUpdate
			// chooses between their fixes.
			if (_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
					gpsInterval,	//ms
					0		//m
					, _locationListener
					);
			}
			
			if (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
					gpsInterval,	//ms
					0		//m
					, _locationListener
					);
			}
		}
	}
	
	//quit
	//stop requesting any location update
	public void quit() {
		// Does nothing if listening never started.
		if (_locationManager != null && _locationListener != null)
			_locationManager.removeUpdates(_locationListener);
	}
	
	/** Determines whether a new Location reading is better than the last known Location fix
	  * @param loc  The new Location that you want to evaluate
	  */
	public boolean isGoodToUpdate(Location loc) {
		boolean isGoodToUpdate = false;
		try {
			if (_lastKnownLocation == null) {
				// A new location is always better than no location
				isGoodToUpdate = true;
			} else {
				// Check whether the new location fix is newer or older
				long timeDelta = loc.getTime() - _lastKnownLocation.getTime();
				// Only fixes within iGPSInterval of the last one are compared on accuracy and
				// provider.
				boolean isSignificantlyNewer = timeDelta > D2LinkService.iGPSInterval;
				boolean isSignificantlyOlder = timeDelta < -D2LinkService.iGPSInterval;
				boolean isNewer = timeDelta > 0;
				
				// If it's a signficantly newer location, update it
				if (isSignificantlyNewer) {
					isGoodToUpdate = true;
				// If the new location is older by more than the GPS interval, drop it
				} else if (isSignificantlyOlder) {
					isGoodToUpdate = false;
				} else {
					// Check whether the new location is more or less accurate
					int accuracyDelta = (int) (loc.getAccuracy() - _lastKnownLocation.getAccuracy());
					//accuracy in meters
					boolean isLessAccurate = accuracyDelta > 0;
					boolean isMoreAccurate = accuracyDelta < 0;
					// MILE_TO_METER/10 is about 160.9 m.
					boolean isSignificantlyLessAccurate = accuracyDelta > MILE_TO_METER/10f;	//discrepancy of more than 0.1 mile
		
					// Check if the old and new location are from the same provider
					boolean isFromSameProvider = isSameProvider(loc.getProvider());
		
					// Determine location quality using a combination of timeliness and accuracy
					if (isMoreAccurate) {
						isGoodToUpdate = true;
					} else if (isNewer && !isLessAccurate) {
						isGoodToUpdate = true;
					} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
						isGoodToUpdate = true;
					}
					
					//check speed
					if (isGoodToUpdate)
						isGoodToUpdate = loc.getSpeed() < MAX_MPS;
				}
			}
		} catch(Exception e) {
		}
		return isGoodToUpdate;
	}
	
	//distanceToDestination
	//input: latitude: the latitude of a proposed destination
	//       longitude: the longitude of a proposed destination
	//return: the distance from the proposed destination to the current destination;
	//        -1 if the current destination is not available
	public float distanceToDestination(double latitude, double longitude) {
		float distanceTo = -1;
		try { 
			Location loc = new Location("gps");
			loc.setLatitude(latitude);
			loc.setLongitude(longitude);
			if (_currentDestination != null)
				distanceTo = _currentDestination.distanceTo(loc);
		} catch(Exception e) {};
		return distanceTo;
	}
	
	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider) {
		String lastprovider = _lastKnownLocation.getProvider();
		if (provider == null)
			return lastprovider == null;
		return provider.equals(lastprovider);
	}
	
	/** Sets the current destination/geofence
	  * @param latitude Geofence latitude/destination latitude
	  * @param longitude Geofence longitude/destination longitude
	  * @param insideRadius Radius of inner geofence (in miles)
	  * @param outsideRadius Radius of outside geofence (in miles)
	  */
	public void setDestination(double latitude, double longitude, float insideRadius, float outsideRadius) {
		try {
			if (_currentDestination == null)
				_currentDestination = new Location("gps");
			_currentDestination.setLatitude(latitude);
			_currentDestination.setLongitude(longitude);
			// Miles to meters, e.g. 0.5 mile = 804.672 m.
			InRangeRadius = insideRadius*MILE_TO_METER;
			OutOfRangeRadius = outsideRadius*MILE_TO_METER;
		} catch(Exception e) {
			// Any failure leaves no destination, so alerts and distanceToDestination are off.
			_currentDestination = null;
		}
	}
	
	//hasActivity
	//return: true if vehicle moved in the past 2 min
	//        false otherwise
	public boolean hasActivity() {
		// 120000 ms = 2 min. Before any fix above 4 m/s, _lastMovingTime is 0, so this returns
		// false.
		return System.currentTimeMillis() - _lastMovingTime <= 120000;
	}
	
	public void setLastAlertTime(long dt) {
		_lastAlertTime = dt;
	}
	public void setArrived(boolean p_isArrived) {
		_isArrived = p_isArrived;
		_beenInRange = p_isArrived;
		// Clearing the last alert time lets the next alert skip the interval wait.
		_lastAlertTime = 0;
	}
	
	//destinationAlert
	//Prerequisite: 1) The distance to Destination > 0
	//              2) A destination with an in-range radius is set
	private void destinationAlert() {
		try {
			// A distance of exactly 0 skips all alert handling.
			if (Distance > 0 && _currentDestination != null && InRangeRadius > 0) {
				int alertMode = 0;	//0: no alert
				
				boolean isInRange = false;
				// SameDestination counts as in range whatever the distance.
				if (SameDestination || Distance < InRangeRadius) {
					isInRange = true;
					_beenInRange = true;
				}
				//If the vehicle arrived already, it stays in range until it is definitely out of
				//range, past the outer radius.
				if (_isArrived)
					isInRange = Distance < OutOfRangeRadius;
				//reset departure data whenever in range
				if (isInRange && DepartureLocation != null) {
					DepartureLocation.reset();
					DepartureLocation = null;
				}
				
				if (_beenInRange) {
					if (_isArrived) {
						if (isInRange) {
							if (!AlertFor.startsWith("A") && !AlertFor.startsWith("D") && !hasActivity()) {
								alertMode = D2LinkService.GEOFENCE_PROMPT_REPLY;
							}
						} else {
							//departure is only tracked for forms marked "-R"
							if (AutoDepartureFormID.indexOf("-R") > 0) {
							    if (DepartureLocation != null) {
									// Departure fires only when the fix time is more than
									// DepartureDelayTime past the first out-of-range fix, e.g.
									// 1800000 ms = 30 min by default. Fix timestamps are compared,
									// not the wall clock.
									if (_lastKnownLocation.getTime() - DepartureLocation.getTime() > DepartureDelayTime) {
										alertMode = D2LinkService.GEOFENCE_AUTO_DEPARTURE;
					    				// Arrival state is cleared, so the next entry into range
					    				// starts a fresh arrival.
					    				_beenInRange = false;
					    				_isArrived = false;
									}
								} else
									DepartureLocation = _lastKnownLocation;
							}
						}
					} else {
						if (isInRange) {
							if (AutoArrivalFormID.indexOf("-R") > 0) {
								if (!hasActivity()) {
									alertMode = D2LinkService.GEOFENCE_AUTO_ARRIVAL;
								}
							} else if (AlertFor.startsWith("D") && AutoDepartureFormID.indexOf("-R") > 0) {
								//on permenant destination, start departure with 0 delay immediately.
								_isArrived = true;
								// With zero delay, the first out-of-range fix records
								// DepartureLocation and any later out-of-range fix sends
								// departure.
								DepartureDelayTime = 0;
							} else {
								//continue to alert if it is arrival, departure or no prompt alert
								if (AlertFor.startsWith("A") || AlertFor.startsWith("D") || AlertFor.startsWith("N")) {
									if (!hasActivity()) {
										alertMode = D2LinkService.GEOFENCE_PROMPT_REPLY;
									}
								} else if (!hasActivity()) {
									alertMode = D2LinkService.GEOFENCE_PROMPT_ARRIVAL;
								}
							}
						} else {
							if (AutoDepartureFormID.indexOf("-R") > 0) {
							    if (DepartureLocation != null) {
									if (_lastKnownLocation.getTime() - DepartureLocation.getTime() > DepartureDelayTime) {
										alertMode = D2LinkService.GEOFENCE_AUTO_DEPARTURE;
									}
								} else
									DepartureLocation = _lastKnownLocation;
							} else {
								// With no auto-departure form, leaving range just forgets the
								// visit.
								_beenInRange = false;
							}
						}
					}
				}
				long dt = System.currentTimeMillis();
				//alertMode 2 and 3 reset the alert interval
				if (alertMode == D2LinkService.GEOFENCE_AUTO_ARRIVAL || alertMode == D2LinkService.GEOFENCE_AUTO_DEPARTURE) {
					_lastAlertTime = 0;
					_alertCount = 0;
				}
				// _alertCount indexes GeofenceAlertInterval, so repeat alerts wait 90 s, then 10
				// min, then 20 min; the count is held at the last index, so every later repeat
				// waits 20 min.
				if (alertMode > 0 && dt - _lastAlertTime > GeofenceAlertInterval[_alertCount]) {
					_lastAlertTime = dt;
					_d2svc.destinationAlert(alertMode);
					_alertCount++;
					if (_alertCount >= GeofenceAlertInterval.length)
						_alertCount = GeofenceAlertInterval.length - 1;
				}
				// The departure form has read DepartureLocation; it is the service's fix too, so it is
				// dropped, not reset.
				if (alertMode == D2LinkService.GEOFENCE_AUTO_DEPARTURE)
					DepartureLocation = null;
			}
		} catch(Exception e) {
        	D2LinkService._sqlMgr.addLog("destinationAlert", e);
		}
	}
	
	//updateResults
	//Pass the last known and maximum speed locations to the service
	final Runnable updateResults = new Runnable() {
		public void run() {
			_d2svc.updateLocation(_lastKnownLocation, _maxSpeedLocation);
			// Cleared after each post, so the next report carries the fastest fix since this one.
			_maxSpeedLocation = null;
		}
	};
	
}
