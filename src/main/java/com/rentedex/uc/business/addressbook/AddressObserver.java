/*
 * Lets one dataChanged call mark the observable changed and push data to observers.
 */
package com.rentedex.uc.business.addressbook;

import java.util.Observable;

/**
 *
 *  通讯录观察者
 */
public class AddressObserver extends Observable {

    public AddressObserver(){
        super();
    }

    public void dataChanged(Object data){
        super.setChanged();
        super.notifyObservers(data);
    }
}
