package com.ralvalor.key;

import java.util.ArrayList;

/** Chooses the key to use among the devices found: returns its index in the list, or -1 for none. */
public interface KeySelector {
    int select(ArrayList<KeyDevInfo> keyDevInfoArrayList);
}
