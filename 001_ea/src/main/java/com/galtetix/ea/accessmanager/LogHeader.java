/*
 * Holds a log header as an integer magic value and a content byte array, stored as given without
 * copying.
 */
package com.galtetix.ea.accessmanager;

public class LogHeader
{

    private int m_Magic;
    private byte[] m_Content;

    public LogHeader(int magic, byte[] content)
    {
        m_Magic = magic;
        m_Content = content;
    }

    public int getMagic()
    {
        return m_Magic;
    }

    public byte[] getContent()
    {
        return m_Content;
    }

    /**
     * A null content counts as size zero.
     */
    public int getContentSize()
    {
        return m_Content != null ? m_Content.length : 0;
    }
}
