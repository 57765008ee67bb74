/*
 * Holds one nation's id, English and local names, key and area, and orders nations by English name
 * ignoring case, so sorting a list gives A to Z.
 */
package com.brivolio.at.entity;

public class Nation implements Comparable<Nation>
{
	int id;
	String englishname;
	String nationname;
	String key;
	int area;

	public Nation(int id, String englishname, String nationname, String key,
			int area)
	{
		this.id = id;
		this.englishname = englishname;
		this.nationname = nationname;
		this.key = key;
		this.area = area;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public void setEnglishname(String englishname)
	{
		this.englishname = englishname;
	}

	public String getEnglishname()
	{
		return englishname;
	}

	public void setNationname(String nationname)
	{
		this.nationname = nationname;
	}

	public String getNationname()
	{
		return nationname;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}

	@Override
	public int compareTo(Nation another)
	{
		// Normalizes to -1, 0 or 1: with this "brazil" and another "Albania", Albania compares
		// below brazil, giving 1, so brazil sorts after Albania.
		return another.englishname.compareToIgnoreCase(this.englishname) > 0 ? -1
				: another.englishname.compareToIgnoreCase(this.englishname) < 0 ? 1
						: 0;
	}

	public int getArea() {
		return area;
	}

	public void setArea(int area) {
		this.area = area;
	}
	
}
