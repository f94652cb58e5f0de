package com.zenralix.doubleagent.service;

interface IDAPersistentStorage {
    int write(in byte[] bytes);
    byte[] read();
    void wipe();
    int getDataBlockSize();
    long getMaximumDataBlockSize();
    void setOemUnlockEnabled(boolean b);
    boolean getOemUnlockEnabled();
}
