/*
 * Holds a segment's port, start LED, length and default and current effects, and wraps each of
 * them in a new JavaFX property on request.
 */
package com.mirivik.configurator.manima;

import java.io.Serializable;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ManimaSegment implements Serializable {

    @SkipSerialisation
    public Integer SegmentId;

    public Integer Port;
    public Integer StartLed;
    public Integer Length;
    public SegmentEffect DefaultEffect;
    public SegmentEffect CurrentEffect;

    public SimpleIntegerProperty IdProperty (){
        // Each integer getter unboxes its field into a new property, so the field must be non-null
        // when it is called, and edits to the property do not write back.
        return new SimpleIntegerProperty(SegmentId);
    }

    public SimpleIntegerProperty PortProperty (){
        return new SimpleIntegerProperty(Port);
    }

    public SimpleIntegerProperty StartLedProperty(){ return new SimpleIntegerProperty(StartLed); }

    public SimpleIntegerProperty LengthProperty(){ return new SimpleIntegerProperty(Length); }

    /**
     * Raw properties holding the effect objects as they are at call time.
     */
    public SimpleObjectProperty DefaultEffectProperty() { return new SimpleObjectProperty(DefaultEffect); }

    public SimpleObjectProperty CurrentEffectProperty(){ return new SimpleObjectProperty(CurrentEffect); }



}
