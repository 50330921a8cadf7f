/*
 * A status reply carrying features, each made of a group number, an id and a string value. After
 * the parent's fields, the wire holds a count and then that many (group, id, value) triples.
 * addFeature builds the list on the sending side. hasFeature scans the list for a matching group
 * and id, keeps duplicates, and ignores the value.
 */
package com.galtetix.ea.messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Ret1010 extends RetStatus {

    public List<Feature> features = new ArrayList<>();

    private static class Feature {
        int group;
        int id;
        String value;
    }

    @Override
    public void recMsg(DataInputStream in) throws Exception {
        super.recMsg(in);
        // A zero or negative count reads no features, because the loop never runs.
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            Feature feature = new Feature();
            feature.group = in.readInt();
            feature.id = in.readInt();
            feature.value = in.readUTF();
            // Appends rather than replaces, so calling recMsg again on the same object adds to the
            // features already held.
            features.add(feature);
        }
    }

    @Override
    public void sendMsg(DataOutputStream out) throws Exception {
        super.sendMsg(out);
        int count = features.size();
        out.writeInt(count);
        for (int i = 0; i < count; ++i) {
            Feature feature = features.get(i);
            out.writeInt(feature.group);
            out.writeInt(feature.id);
            // writeUTF rejects null, so every feature must carry a string value.
            out.writeUTF(feature.value);
        }
    }

    public void addFeature(int group, int id, String value) {
        Feature feature = new Feature();
        feature.group = group;
        feature.id = id;
        feature.value = value;
        features.add(feature);
    }

    public boolean hasFeature(int gid, int id) {
        int count = features.size();
        for (int i = 0; i < count; ++i) {
            Feature feature = features.get(i);
            if (feature.group == gid && feature.id == id) {
                return true;
            }
        }
        return false;
    }
}
