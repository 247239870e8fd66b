package com.stream.brt.client.main;

public class Main {

    public static void main(String[] args) throws Exception {

    }
}
