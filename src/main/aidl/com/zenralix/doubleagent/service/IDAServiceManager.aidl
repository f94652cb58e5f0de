package com.zenralix.doubleagent.service;

interface IDAServiceManager {
    IBinder getService(String name);
}
