package com.ixvidex.entity;

/**
 * One page of the discovery pager: the drawable that stands for the channel, its title and the
 * address of its picture.
 */
public class DiscoveryPagerInfo {
	public int action;
	public String title;
	public String imgUrl;
}
