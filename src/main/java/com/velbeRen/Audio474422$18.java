package com.velbeRen;

final class Audio474422$18 implements Runnable
{

    Audio474422$18(Audio474422 audio474422, AudioItem audioitem)
    {
        outer = audio474422;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio474422.access$5300(outer);
        Audio474422.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio474422.access$5100(outer);
        outer.showingInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio474422 outer;
}
