package com.sylador.server.monitoring;

public enum MonitorMessage$SessionType {
    WEB, 
    MOBILE, 
    DESKTOP,
    REST;
    
    public static MonitorMessage$SessionType getSessionType(int position) {
    	switch (position) {
    	case 1: return WEB;
    	case 2: return MOBILE;
    	case 3: return DESKTOP;
    	case 4: return REST;
		}
    	return WEB;
    }
}
