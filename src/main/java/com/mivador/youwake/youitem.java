/*
 * One search result: title, video URL, thumbnail URL and the ImageView showing its thumbnail. It
 * is Parcelable so searchactivity can save and restore its result list. Only the three strings are
 * written, so a restored item has a null ImageView until the adapter sets one.
 */
package com.mivador.youwake;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

public class youitem implements Parcelable{

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public youitem createFromParcel(Parcel in)
        {
            return new youitem(in);
        }

        public youitem[] newArray(int size)
        {
            return new youitem[size];
        }
    };

    private String m_title;
    private String m_videoURL;
    private String m_URLthumb;
    /**
     * Set by the adapter's getView and never parceled.
     */
    private ImageView thumbnail;

    youitem(){}

    public void setTitle(String title){
        this.m_title=title;
    }
    public void setvideoURL(String videoURL){this.m_videoURL=videoURL;}
    public void setthumbURL(String URLthumb){this.m_URLthumb=URLthumb;}
    public void setThumbnail(ImageView thumbnail){this.thumbnail=thumbnail;}
    public String getTitle(){return m_title;}
    public String getvideoURL(){return m_videoURL;}
    public String getURLthumb() {return m_URLthumb;}
    public ImageView getThumbnail(){ return thumbnail;}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in youitem(Parcel): title, video URL,
        // thumbnail URL.
        dest.writeString(m_title);
        dest.writeString(m_videoURL);
        dest.writeString(m_URLthumb);
    }
    public youitem(Parcel in) {
        m_title = in.readString();
        m_videoURL=in.readString();
        m_URLthumb=in.readString();
    }
}
