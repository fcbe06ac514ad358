package com.zalrerex.cloudlivepublish.model.bean;

import java.io.Serializable;

/**
 * A push line: type 0 main, 1 accelerated through a proxy (id), 2 accelerated for the room.
 */
public class SpeedLine implements Serializable {
    public String id;
    public int index;
    public String name;
    public int type;
    public boolean select;
}
