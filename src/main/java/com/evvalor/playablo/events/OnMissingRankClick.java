package com.evvalor.playablo.events;

//region - For missing ranks click
public class OnMissingRankClick {
}
