package com.ixvidex.entity;

/**
 * One page of the discovery pager: the drawable that stands for the channel and its title.
 */
public class DiscoveryPagerInfo {
	public int action;
	public String title;
}
