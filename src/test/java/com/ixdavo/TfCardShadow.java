package com.ixdavo;

import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's TF card slot (the start command's StorageManager): while the directory CARD exists, the
 * volume list that TFCardManager reads holds one mounted removable volume there; make the directory before the start
 * to run with a card in.
 */
@Implements(StorageManager.class)
public class TfCardShadow {
    public static final String CARD = "/sdcard/tfcard";

    @Implementation
    protected List<?> getVolumes() throws Exception {
        List<Object> volumes = new ArrayList<>();
        if (new File(CARD).isDirectory()) {
            Class<?> info = Class.forName("android.os.storage.VolumeInfo");
            Object v = info.getConstructor(String.class, int.class, Class.forName("android.os.storage.DiskInfo"), String.class)
                    .newInstance("public:tf", 0, null, null);
            info.getField("state").setInt(v, 2); // mounted
            info.getField("path").set(v, CARD);
            volumes.add(v);
        }
        return volumes;
    }
}
