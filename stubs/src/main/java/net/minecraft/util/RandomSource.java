// Stand-in for the host, written from this project's callers.
package net.minecraft.util;

import java.util.Random;

// Seeded sources follow java.util.Random's algorithm.
public interface RandomSource
{
    // create(seed)
    static RandomSource m_216335_(long seed)
    {
        Random random = new Random(seed);
        return new RandomSource()
        {
            public boolean m_188499_()
            {
                return random.nextBoolean();
            }

            public double m_188500_()
            {
                return random.nextDouble();
            }

            public float m_188501_()
            {
                return random.nextFloat();
            }

            public int m_188503_(int bound)
            {
                return random.nextInt(bound);
            }

            public long m_188505_()
            {
                return random.nextLong();
            }
        };
    }

    // nextBoolean
    boolean m_188499_();

    // nextDouble
    double m_188500_();

    // nextFloat
    float m_188501_();

    // nextInt(bound)
    int m_188503_(int bound);

    // nextLong
    long m_188505_();
}
