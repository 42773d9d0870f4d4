package com.velbeRen;

final class Audio474422$16 implements Listener.ResultListener
{

    Audio474422$16(Audio474422 audio474422, AudioItem audioitem)
    {
        outer = audio474422;
        item = audioitem;
    }

    @Override
    public final void handleError(String s, int i)
    {
        // Only codes -3 and -1 keep their message; other errors are dropped.
        if(i == -3 || i == -1)
            outer.streamErrorMessage = s;
    }

    @Override
    public final void handleResult(StreamInfo streaminfo)
    {
        // Passes the resolved stream on to the outer activity for this item.
        Audio474422.access$3300(outer, item, streaminfo);
    }

    final AudioItem item;
    final Audio474422 outer;
}
