package com.solvira.waqiah.mp3.islamic;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that hands a bound client the service itself; the service runs in the app's process.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
