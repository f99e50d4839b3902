/*
 * Holds one banner's fields from the server reply, each kept as the raw string received.
 */
package app.banner;

public final class AdvBannerInfo
{
    public String advBannerId;
    public String advBannerImage;
    public String advBannerIsLink;
    public String advBannerAvailable;
	
	public AdvBannerInfo() {
	}
}
