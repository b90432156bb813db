/*
 * Parses a markup string into ChannelGroup objects and picks a default channel. The constructor
 * takes the first channellist element and builds one group per group element, in document order.
 * It sets defaultChannel to the id of the first channel, across all groups, whose unlocked flag is
 * false. Any parsing exception is swallowed, leaving groups null or partly filled. addToFavorites
 * copies a channel from the group with id 13 into the group with id 1.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ChannelList
{
    private Vector groups;
    public String defaultChannel;

    public ChannelList(String data)
    {
        groups = null;
        defaultChannel = null;
        try
        {
            String listData = TextUtils.findFirstElement("channellist", data);
            if(listData != null)
            {
                Enumeration groupElems = TextUtils.findElements("group", listData);
                groups = new Vector(5);
                for(; groupElems != null && groupElems.hasMoreElements();)
                {
                    String groupData = (String)groupElems.nextElement();
                    ChannelGroup group = new ChannelGroup(groupData);
                    groups.addElement(group);
                    try
                    {
                        // Once a default is found, later groups are not scanned. An exception from
                        // one group's channels is ignored, and the next group still gets a chance.
                        if(defaultChannel == null)
                        {
                            Enumeration chans = group.getChannels();
                            while(defaultChannel == null && chans != null && chans.hasMoreElements())
                            {
                                Achievement chan = (Achievement)chans.nextElement();
                                if(!chan.unlocked)
                                    defaultChannel = chan.id;
                            }
                        }
                    }
                    catch(Exception e) { }
                }

            }
        }
        catch(Exception e) { }
    }

    /**
     * Returns null when no channellist element was found.
     */
    public final Enumeration getGroups()
    {
        Enumeration e = null;
        if(groups != null)
            e = groups.elements();
        return e;
    }

    /**
     * groups must be non-null, or the loop throws NullPointerException. Nothing changes if either
     * group is missing or the id is already a favorite. If several channels in group 13 share the
     * id, the last one found is added.
     */
    public final void addToFavorites(String channelId)
    {
        ChannelGroup topArtists = null;
        ChannelGroup favorites = null;
        for(int i = 0; i < groups.size(); i++)
        {
            ChannelGroup g = (ChannelGroup)groups.elementAt(i);
            if(g.id == 13)
                topArtists = g;
            else
            if(g.id == 1)
                favorites = g;
        }

        if(topArtists == null || favorites == null)
            return;
        boolean repeated = false;
        Enumeration enumeration = favorites.getChannels();
        // Scans all favorites even after a match; repeated ends true if any id equals channelId.
        for(; enumeration.hasMoreElements(); repeated |= ((Achievement)enumeration.nextElement()).id.equals(channelId));
        if(repeated)
            return;
        Achievement channel = null;
        for(Enumeration channels = topArtists.getChannels(); channels.hasMoreElements();)
        {
            Achievement c = (Achievement)channels.nextElement();
            if(c.id.equals(channelId))
                channel = c;
        }

        if(channel != null)
            favorites.channels.addElement(channel);
    }

}
