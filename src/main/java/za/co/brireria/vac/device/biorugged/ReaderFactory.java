package za.co.brireria.vac.device.biorugged;

import android.content.Context;

import java.util.function.BiConsumer;

/** A screen's reader factory: it hands every reader event to the screen. */
public class ReaderFactory extends b.l.f {

    private final BiConsumer<b.l.i.a_2, Object> events;

    public ReaderFactory(Context context, BiConsumer<b.l.i.a_2, Object> events) {
        super(context);
        this.events = events;
    }

    @Override
    public void a(b.l.i.a_2 event, Object device) {
        events.accept(event, device);
    }
}
