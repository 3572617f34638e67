package com.nokia.mid.appl.mitatra;

import javax.microedition.m3g.Texture2D;

// Car definition: name, handling ratings, display bars and models.
final class CarDef
{
    String    name;
    int       speed;          // speed rating
    float     accel;          // acceleration
    float     steer;          // steering
    float     steerMax;
    float     grip;           // cornering grip
    int       barSpeed;       // speed bar width
    int       barAccel;       // accel bar width
    int       barGrip;        // grip bar width
    Mesh3D    mesh;
    Texture2D skin;
    Mesh3D      wheelMesh;
    Texture2D   wheelSkin;
    AddonPack   pack;         // owning add-on pack
    boolean     remote;

    /**
     * Only name and ratings get defaults; bar widths stay 0, and models, skins and pack stay null
     * until set.
     */
    CarDef()
    {
        name      = "Car";
        speed     = 60;
        accel     = 1.0f;
        steer     = 1.0f;
        steerMax  = 1.0f;
        grip      = 1.0f;
    }
}
