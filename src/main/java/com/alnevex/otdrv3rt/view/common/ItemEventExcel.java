/*
 * Holds six strings for one event row: number, event, type, distance, loss and reflectance. They
 * are set once in the constructor and read only through getters; with no setters, changing a row
 * means creating a new instance.
 */
package com.alnevex.otdrv3rt.view.common;

// 이곳에 Excel에 선언된 정보 들어감.
public class ItemEventExcel {
	
	 private String mNumber;
	 private String mEvent;
	 private String mType;
	 private String mDist;
	 private String mLoss;
	 private String mRefl;
  
 
    public ItemEventExcel( String number, String event, String type, String dist, String loss,
    		String refl){
        
    	mNumber = number;
    	mEvent = event;
    	mType = type;
    	mDist = dist;
    	mLoss = loss;
    	mRefl = refl;
    }
    
    public String getmNumber() {
    	return mNumber;
    }
    public String getmEvent() {
    	return mEvent;
    }
    public String getmType() {
    	return mType;
    }
    public String getmDist() {
    	return mDist;
    }
    public String getmLoss() {
    	return mLoss;
    }
    public String getmRefl() {
    	return mRefl;
    }
}
