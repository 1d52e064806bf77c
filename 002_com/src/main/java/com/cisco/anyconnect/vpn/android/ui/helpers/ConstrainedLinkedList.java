package com.cisco.anyconnect.vpn.android.ui.helpers;

import java.util.LinkedList;

/**
 * A list that keeps at most a given number of entries: adding to a full list drops the oldest.
 */
public class ConstrainedLinkedList<E> extends LinkedList<E>
{
    private static final long serialVersionUID = 1L;

    private final int mMaxSize;

    public ConstrainedLinkedList(int maxSize)
    {
        mMaxSize = maxSize;
    }

    @Override
    public boolean add(E e)
    {
        super.add(e);
        while (size() > mMaxSize)
        {
            removeFirst();
        }
        return true;
    }
}
